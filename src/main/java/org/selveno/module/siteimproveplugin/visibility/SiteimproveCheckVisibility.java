package org.selveno.module.siteimproveplugin.visibility;

import java.util.Locale;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.uicomponents.bean.Visibility;
import org.selveno.services.usermanager.SelvenoUser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks if the required module is installed and the user has the required permission on at least one of the sites
 */
public class SiteimproveCheckVisibility extends Visibility {
    private static final Logger logger = LoggerFactory.getLogger(SiteimproveCheckVisibility.class);

    private String requiredPermission;
    private String requiredModule;

    @Override
    public boolean getRealValue(JCRNodeWrapper contextNode, SelvenoUser selvenoUser, Locale locale, HttpServletRequest request) {
        try {
            // Sites are listed through the context node's session, so what that session can read
            // decides which sites get checked.
            JCRNodeIteratorWrapper sites = contextNode.getSession().getNode("/sites").getNodes();
            while (sites.hasNext()) {
                try {
                    JCRNodeWrapper site = (JCRNodeWrapper) sites.next();
                    if (checkNodeRequirements(site)) {
                        // One qualifying site is enough; the rest are not read.
                        return true;
                    }
                } catch (Exception e) {
                    logger.debug(String.format("Unable to read site node %s", contextNode.getPath()), e);
                    // we can ignore that fact since the goal is to check only on one found site
                }
            }
            // Reached when there are no sites or none qualifies, so the entry stays hidden. This
            // differs from the outer catch, which shows it.
            return false;
        } catch (Exception e) {
            logger.debug("unable to read sites list", e);
            // the sites list could not be read, so display anyway
            return true;
        }
    }

    /**
     * A site qualifies only when the module is installed on its resolved site and the permission
     * holds on the site node. Both checks run before they are combined.
     */
    private boolean checkNodeRequirements(JCRNodeWrapper siteNode) throws RepositoryException {
        boolean hasPermission = siteNode.hasPermission(requiredPermission);
        boolean hasModuleEnabled = siteNode.getResolveSite().getInstalledModules().contains(requiredModule);
        return hasModuleEnabled && hasPermission;
    }

    public void setRequiredPermission(String requiredPermission) {
        this.requiredPermission = requiredPermission;
    }

    public void setRequiredModule(String requiredModule) {
        this.requiredModule = requiredModule;
    }
}
