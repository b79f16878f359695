// Stand-in for the Selveno CMS API: not the real CMS.
package org.selveno.services.seo.urlrewrite;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Rewrites URLs; the stand-in has no rules of its own.
 */
public class UrlRewriteService {

    /**
     * @return the URL as the servlet API encodes it for the response
     */
    public String rewriteOutbound(String url, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException, InvocationTargetException {
        return response.encodeURL(url);
    }
}
