// Stand-in for the Selveno CMS API: not the real CMS.
package org.selveno.settings;

import java.util.Properties;

/**
 * The CMS settings, from its settings file.
 */
public class SettingsBean {
    private static final SettingsBean instance = new SettingsBean();

    private final Properties properties = new Properties();

    public static SettingsBean getInstance() {
        return instance;
    }

    /**
     * @return the port of the site URLs, or 0 to take the request's
     */
    public int getSiteURLPortOverride() {
        return Integer.parseInt(properties.getProperty("siteURLPortOverride", "0"));
    }

    public Properties getPropertiesFile() {
        return properties;
    }
}
