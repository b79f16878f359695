// Stand-in for the Selveno CMS API: not the real CMS.
package org.selveno.services.content;

import java.util.Iterator;

/**
 * Iterates over nodes.
 */
public class JCRNodeIteratorWrapper {
    private final Iterator<JCRNodeWrapper> nodes;

    public JCRNodeIteratorWrapper(Iterator<JCRNodeWrapper> nodes) {
        this.nodes = nodes;
    }

    public boolean hasNext() {
        return nodes.hasNext();
    }

    public JCRNodeWrapper next() {
        return nodes.next();
    }
}
