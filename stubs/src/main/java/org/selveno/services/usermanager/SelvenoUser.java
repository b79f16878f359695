// Stand-in for the Selveno CMS API: not the real CMS.
package org.selveno.services.usermanager;

/**
 * A user of the CMS; the stand-in has one, the current user.
 */
public class SelvenoUser {
}
