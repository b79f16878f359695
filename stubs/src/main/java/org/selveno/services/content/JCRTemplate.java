// Stand-in for the Selveno CMS API: not the real CMS.
package org.selveno.services.content;

import javax.jcr.RepositoryException;

/**
 * Runs code with a session of the system user on the default workspace.
 */
public class JCRTemplate {
    private static final JCRTemplate instance = new JCRTemplate();

    /**
     * Code that works with a session.
     */
    public interface JCRCallback<T> {
        T doInJCR(JCRSessionWrapper session) throws RepositoryException;
    }

    public static JCRTemplate getInstance() {
        return instance;
    }

    /**
     * @return what the callback returns
     */
    public <T> T doExecuteWithSystemSession(JCRCallback<T> callback) throws RepositoryException {
        return callback.doInJCR(new JCRSessionWrapper("default", null));
    }
}
