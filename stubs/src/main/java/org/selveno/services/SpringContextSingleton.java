// Stand-in for the Selveno CMS API: not the real CMS.
package org.selveno.services;

import org.springframework.context.support.GenericApplicationContext;

/**
 * The CMS's Spring context: its own beans and those of the modules' Spring files.
 */
public class SpringContextSingleton {
    private static final GenericApplicationContext context = new GenericApplicationContext();

    public static GenericApplicationContext getContext() {
        return context;
    }

    /**
     * @param name The bean name
     * @return the bean
     */
    public static Object getBean(String name) {
        return context.getBean(name);
    }
}
