// Stand-in for the Selveno CMS API: not the real CMS. A site's fields in the content:
// "serverName" and "installedModules".
package org.selveno.services.content.decorator;

import java.util.List;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;

/**
 * A site node, /sites/KEY.
 */
public class JCRSiteNode extends JCRNodeWrapper {

    public JCRSiteNode(String path, JCRSessionWrapper session) {
        super(path, session);
    }

    public String getSiteKey() {
        return getPath().substring("/sites/".length());
    }

    public String getServerName() {
        return data().optString("serverName", null);
    }

    public List<String> getInstalledModules() {
        return list("installedModules");
    }
}
