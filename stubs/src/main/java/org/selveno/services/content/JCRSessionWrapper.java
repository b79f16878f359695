// Stand-in for the Selveno CMS API: not the real CMS.
package org.selveno.services.content;

import java.util.Locale;

import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

import org.json.JSONObject;
import org.selveno.services.content.decorator.JCRSiteNode;

/**
 * A session on one workspace. All sessions share the repository, and changes are kept at once.
 */
public class JCRSessionWrapper {
    private final String workspace;
    private final Locale locale;

    public JCRSessionWrapper(String workspace, Locale locale) {
        this.workspace = workspace;
        this.locale = locale;
    }

    /**
     * @return true when the node is there and, on the live workspace, published
     */
    public boolean itemExists(String path) throws RepositoryException {
        JSONObject node = JCRSessionFactory.getInstance().getNodes().optJSONObject(path);
        return node != null && (!"live".equals(workspace) || node.optBoolean("published"));
    }

    /**
     * @return the node; a site node for /sites/KEY
     * @throws PathNotFoundException when itemExists is false
     */
    public JCRNodeWrapper getNode(String path) throws RepositoryException {
        if (!itemExists(path)) {
            throw new PathNotFoundException(path);
        }
        return path.matches("/sites/[^/]+") ? new JCRSiteNode(path, this) : new JCRNodeWrapper(path, this);
    }

    /**
     * Nothing to do: changes are kept when they are made.
     */
    public void save() throws RepositoryException {
    }

    String getWorkspace() {
        return workspace;
    }

    Locale getLocale() {
        return locale;
    }
}
