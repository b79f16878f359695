// Stand-in for the Selveno CMS API: not the real CMS. A node's fields are those of its JSON object
// in the content: "mixins", "properties", "permissions" (held by the current user), "published".
package org.selveno.services.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NoSuchNodeTypeException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.selveno.services.content.decorator.JCRSiteNode;

/**
 * A node read through a session.
 */
public class JCRNodeWrapper {
    private final String path;
    private final JCRSessionWrapper session;

    public JCRNodeWrapper(String path, JCRSessionWrapper session) {
        this.path = path;
        this.session = session;
    }

    public String getPath() {
        return path;
    }

    public JCRSessionWrapper getSession() {
        return session;
    }

    /**
     * @return the render URL of the node in its session's workspace and locale
     */
    public String getUrl() {
        return "/cms/render/" + session.getWorkspace() + "/" + session.getLocale() + path + ".html";
    }

    /**
     * @return the site node above this node, or this node when it is a site
     */
    public JCRSiteNode getResolveSite() throws RepositoryException {
        return (JCRSiteNode) session.getNode("/sites/" + path.split("/")[2]);
    }

    public boolean isNodeType(String type) throws RepositoryException {
        return list("mixins").contains(type);
    }

    /**
     * @throws NoSuchNodeTypeException when no deployed module declares the type
     */
    public void addMixin(String type) throws RepositoryException {
        if (!JCRSessionFactory.getInstance().getNodeTypes().contains(type)) {
            throw new NoSuchNodeTypeException(type);
        }
        data().append("mixins", type);
    }

    public boolean hasProperty(String name) throws RepositoryException {
        return properties().has(name);
    }

    /**
     * @return the value, or null when the property is not set
     */
    public String getPropertyAsString(String name) throws RepositoryException {
        return properties().optString(name, null);
    }

    public void setProperty(String name, String value) throws RepositoryException {
        properties().put(name, value);
    }

    /**
     * @return true when the current user holds the permission on this node
     */
    public boolean hasPermission(String permission) {
        return list("permissions").contains(permission);
    }

    /**
     * @return the child nodes that the session sees
     */
    public JCRNodeIteratorWrapper getNodes() throws RepositoryException {
        List<JCRNodeWrapper> children = new ArrayList<>();
        for (String child : JCRSessionFactory.getInstance().getNodes().keySet()) {
            if (child.matches(Pattern.quote(path) + "/[^/]+") && session.itemExists(child)) {
                children.add(session.getNode(child));
            }
        }
        return new JCRNodeIteratorWrapper(children.iterator());
    }

    /**
     * @return the JSON array of a field, as a list of strings
     */
    protected List<String> list(String field) {
        JSONArray values = data().optJSONArray(field);
        return values == null ? Collections.emptyList()
                : values.toList().stream().map(String::valueOf).collect(Collectors.toList());
    }

    /**
     * @return the JSON object of this node in the content
     */
    protected JSONObject data() {
        return JCRSessionFactory.getInstance().getNodes().getJSONObject(path);
    }

    private JSONObject properties() {
        if (!data().has("properties")) {
            data().put("properties", new JSONObject());
        }
        return data().getJSONObject("properties");
    }
}
