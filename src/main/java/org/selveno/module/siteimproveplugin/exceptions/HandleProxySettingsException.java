package org.selveno.module.siteimproveplugin.exceptions;

/**
 *  Handle proxy settings exceptions : regex and replace
 */
public class HandleProxySettingsException extends Exception{

    /**
     * Wraps a failure while applying a site's proxy pattern to a URL; the cause keeps the original
     * error.
     */
    public HandleProxySettingsException(String message, Throwable cause) {
        super(message, cause);
    }
}
