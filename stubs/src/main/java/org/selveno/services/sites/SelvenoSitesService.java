// Stand-in for the Selveno CMS API: not the real CMS.
package org.selveno.services.sites;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;

/**
 * Finds sites.
 */
public class SelvenoSitesService {
    private static final SelvenoSitesService instance = new SelvenoSitesService();

    public static SelvenoSitesService getInstance() {
        return instance;
    }

    /**
     * @throws javax.jcr.PathNotFoundException for an unknown key
     */
    public JCRSiteNode getSiteByKey(String siteKey, JCRSessionWrapper session) throws RepositoryException {
        return (JCRSiteNode) session.getNode("/sites/" + siteKey);
    }
}
