// Stand-in for the Selveno CMS API: not the real CMS. Its map stands in for the OSGi service registry.
package org.selveno.osgi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Access to the OSGi services registered by the host and by the deployed module.
 */
public class BundleUtils {
    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    /**
     * @param type The service interface
     * @param filter An LDAP filter; the stand-in keeps one service a type and ignores it
     * @return the service registered under that type, or null
     */
    public static <T> T getOsgiService(Class<T> type, String filter) {
        return type.cast(services.get(type));
    }

    /**
     * Registers a service under one of its types, as the OSGi container does.
     */
    public static void registerService(Class<?> type, Object service) {
        services.put(type, service);
    }
}
