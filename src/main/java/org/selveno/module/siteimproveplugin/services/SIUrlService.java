package org.selveno.module.siteimproveplugin.services;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selveno.module.siteimproveplugin.exceptions.HandleProxySettingsException;

/**
 * Builds the public URL of a page for Site Improve. GqlSiteImprove passes the request and response
 * with one wrapper level removed.
 */
public interface SIUrlService {

    /**
     * Return the live URL for site improve
     * @param jcrPath Page path
     * @param locale Locale to read the node
     * @param request Current request
     * @param response Current response
     * @return a page url
     * @throws HandleProxySettingsException Exception raised by regex and replace
     */
    String getLiveURL(String jcrPath, Locale locale, HttpServletRequest request, HttpServletResponse response) throws HandleProxySettingsException;


}
