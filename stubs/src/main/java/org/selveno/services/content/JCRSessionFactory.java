// Stand-in for the Selveno CMS API: not the real CMS. It holds the repository in memory: the nodes
// of the content file by path, and the node types that deployed modules declare.
package org.selveno.services.content;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.json.JSONObject;

/**
 * Opens sessions on the repository.
 */
public class JCRSessionFactory {
    private static final JCRSessionFactory instance = new JCRSessionFactory();

    private final Set<String> nodeTypes = new HashSet<>();
    private JSONObject nodes = new JSONObject();

    public static JCRSessionFactory getInstance() {
        return instance;
    }

    /**
     * @param workspace "default" holds every node, "live" the published ones
     * @param locale The locale of the session, used in page URLs
     * @param fallbackLocale Not used by the stand-in
     * @return a session of the current user
     */
    public JCRSessionWrapper getCurrentUserSession(String workspace, Locale locale, Locale fallbackLocale) throws RepositoryException {
        return new JCRSessionWrapper(workspace, locale);
    }

    /**
     * @return the nodes by path; each one a JSON object of its fields
     */
    public JSONObject getNodes() {
        return nodes;
    }

    /**
     * Replaces the whole content.
     */
    public void setNodes(JSONObject nodes) {
        this.nodes = nodes;
    }

    /**
     * @return the node types that the deployed modules declare
     */
    public Set<String> getNodeTypes() {
        return nodeTypes;
    }
}
