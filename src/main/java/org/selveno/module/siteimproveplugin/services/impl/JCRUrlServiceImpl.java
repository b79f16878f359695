package org.selveno.module.siteimproveplugin.services.impl;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.selveno.module.siteimproveplugin.exceptions.HandleProxySettingsException;
import org.selveno.module.siteimproveplugin.services.SIUrlService;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.seo.urlrewrite.UrlRewriteService;
import org.selveno.settings.SettingsBean;
import org.selveno.utils.Url;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxy rules are cached in a static map keyed by site key. All instances share them until
 * clearProxyEntry removes an entry.
 */
@Component(immediate = true)
public class JCRUrlServiceImpl implements SIUrlService {

    private UrlRewriteService urlRewriteService;

    /**
     * Pattern and replacement of one site. compileRule is set only when the rule is enabled, so
     * callers check isEnabled before matches or applyRule.
     */
    private static class ProxyRule {
        private boolean enabled;
        private Pattern compileRule;
        private String replacement;

        /**
         * Disabled rule cached for sites without the proxy mixin, so the repository is not read
         * again.
         */
        ProxyRule(boolean enabled){
            this.enabled = enabled;
        }

        /**
         * Enabled only if the pattern and replacement are both non-blank. An invalid pattern
         * throws PatternSyntaxException here, before the rule is cached.
         */
        ProxyRule(String rule,String replacement,boolean enabled){
            this.enabled = StringUtils.isNotBlank(rule) && StringUtils.isNotBlank(replacement) && enabled;
            //a blank rule disables the proxy rule, so there is nothing to compile
            if (this.enabled) {
                this.compileRule = Pattern.compile(rule);
            }
            this.replacement = replacement;
        }

        /**
         * Replaces every match, and $n group references are allowed. Example: pattern "^/cms(.*)"
         * with "/site$1" turns "/cms/home" into "/site/home".
         */
        String applyRule(String source){
            return this.compileRule.matcher(source).replaceAll(this.replacement);
        }

        /**
         * Whole-string match: the pattern must cover the entire rewritten URL, not only part of
         * it.
         */
        boolean matches(String source){
            return this.compileRule.matcher(source).matches();
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /** List of rules by site : optimisation */
    private static Map<String, ProxyRule> proxyRulesBySite = new ConcurrentHashMap<>();
    private static final Logger logger = LoggerFactory.getLogger(JCRUrlServiceImpl.class);

    /**
     * Read rules from content
     * siteimprovemix:siteImproveProxyRule
     * @param pagePath Page path
     * @param locale Locale to read the node
     * @param request Current request
     * @param response Current response
     * @return a page url, or null if the page cannot be read
     */
    @Override
    public String getLiveURL(String pagePath, Locale locale, HttpServletRequest request,HttpServletResponse response) throws HandleProxySettingsException {
        // Looked up from Spring on first use and kept for later calls.
        if (urlRewriteService == null) {
            urlRewriteService = (UrlRewriteService) SpringContextSingleton.getBean("UrlRewriteService");
        }
        try{
            // Reads the live workspace as the current user, so unpublished or unreadable pages
            // give null.
            JCRSessionWrapper session = JCRSessionFactory.getInstance().getCurrentUserSession("live",locale,null);
            //we returns a null url if the jcrPath isn't in the specified workspace
            if(!session.itemExists(pagePath)){
                return null;
            }
            JCRNodeWrapper pageNode = session.getNode(pagePath);
            // Outbound URL rewriting is applied to the page URL before any proxy rule sees it.
            String rewritedUrl = urlRewriteService.rewriteOutbound(pageNode.getUrl(),request,response);
            ProxyRule proxyRule = null;
            //try to read the rule via the cache
            JCRSiteNode siteNode = pageNode.getResolveSite();
            // Filled on the first miss for a site. Later changes to the pattern properties are
            // seen only after clearProxyEntry.
            if(proxyRulesBySite.containsKey(siteNode.getSiteKey())){
                proxyRule = proxyRulesBySite.get(siteNode.getSiteKey());
            }
            else{//read properties from jcr and add the rule to the list (in any case)
                if(siteNode.isNodeType("siteimprovemix:siteImproveProxyRule")) {
                    String regexp = siteNode.getPropertyAsString("siteimprove:pattern");
                    String replacement = siteNode.getPropertyAsString("siteimprove:replace");

                    proxyRule = new ProxyRule(regexp,replacement,true);
                }
                else{
                    proxyRule = new ProxyRule(false);
                }

                proxyRulesBySite.put(siteNode.getSiteKey(),proxyRule);
            }

            // If the pattern does not match the whole URL, the rule is skipped and the absolute
            // URL is built from the request.
            if(proxyRule.isEnabled() && proxyRule.matches(rewritedUrl)){
                try{
                    return proxyRule.applyRule(rewritedUrl);
                } catch (Exception e) {
                    throw new HandleProxySettingsException("Unable to transform rewrited url " + rewritedUrl + " for site " + siteNode.getSiteKey() + " because " + e.getMessage(),e);
                }
            }

            //when no active proxy rule is found we build absolute url with rewritted words
            return getAbsoluteContextPath(request,siteNode) + rewritedUrl;
        } catch (RepositoryException | ServletException | IOException | InvocationTargetException e) {
            // These errors are logged and turned into a null URL instead of being raised.
            logger.error(e.getMessage(),e);
            return null;
        }
    }

    /**
     * Removes the cached rule of a site; it is read again on the next query
     * @param siteKey The site key
     */
    public static void clearProxyEntry(String siteKey){
        proxyRulesBySite.remove(siteKey);
    }

    private String getAbsoluteContextPath(HttpServletRequest request,JCRSiteNode siteNode){
        StringBuilder url = new StringBuilder();

        String host = siteNode.getServerName();
        if(Url.isLocalhost(host)) {
            host = request.getServerName();
        }

        int port = SettingsBean.getInstance().getSiteURLPortOverride();
        if (port == 0) {
            port = request.getServerPort();
        }

        String scheme = request.getScheme();
        url.append(scheme).append("://").append(host);
        if ((port != 80 || !"http".equals(scheme)) && (port != 443 || !"https".equals(scheme))) {
            url.append(":").append(port);
        }

        return url.toString();
    }
}
