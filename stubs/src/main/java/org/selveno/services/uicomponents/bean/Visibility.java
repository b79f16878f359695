// Stand-in for the Selveno CMS API: not the real CMS.
package org.selveno.services.uicomponents.bean;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.usermanager.SelvenoUser;

/**
 * A check that the UI makes before it shows an entry.
 */
public abstract class Visibility {

    /**
     * @return true when the entry is shown
     */
    public abstract boolean getRealValue(JCRNodeWrapper contextNode, SelvenoUser selvenoUser, Locale locale, HttpServletRequest request);
}
