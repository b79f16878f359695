// Stand-in for the Selveno CMS API: not the real CMS.
package org.selveno.utils;

/**
 * URL helpers.
 */
public class Url {

    /**
     * @return true for localhost and the loopback addresses
     */
    public static boolean isLocalhost(String host) {
        return host != null && (host.equals("localhost") || host.startsWith("127.") || host.matches("\\[?::1]?"));
    }
}
