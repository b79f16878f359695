package org.selveno.module.siteimproveplugin.services;

import javax.jcr.RepositoryException;

/**
 * GqlSiteImprove finds implementations through the OSGi service registry.
 */
public interface SITokenService {

    /**
     * Return the JCR property token or read a new value from Site Improve
     * @param siteKey The site key
     * @return the token, or an empty string if the site cannot use Site Improve
     * @throws RepositoryException
     */
    String getToken(String siteKey) throws RepositoryException;
}
