/*
 * Supplies the Site Improve token for a site in four steps. It first checks the installed module
 * and the user's permission, then looks in an in-memory cache, then reads the token stored on the
 * site node, and finally requests a new one over HTTP and stores it back on the node. A stored
 * token is tied to the URL-encoded product version, so after a version change the stored token no
 * longer matches and a new one is requested. Reads use the current user's default-workspace
 * session, while the write uses a system session.
 */
package org.selveno.module.siteimproveplugin.services.impl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.selveno.bin.Selveno;
import org.selveno.module.siteimproveplugin.services.SITokenService;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.notification.HttpClientService;
import org.selveno.services.sites.SelvenoSitesService;
import org.selveno.settings.SettingsBean;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
public class SITokenServiceImpl  implements SITokenService {
    /**
     * Cache from site key to token. Once an entry is filled it is served without checking the
     * version again, and nothing in this class removes entries.
     */
    private Map<String,String> tokensBySite = new ConcurrentHashMap<>();
    private static final Logger logger = LoggerFactory.getLogger(SITokenServiceImpl.class);

    private static final String TOKEN_URL_PROP = "siteImprove.token.url";
    /**
     * String.format fills the placeholders with the encoded version first and the site key second.
     * This default has only one placeholder, so the extra site key argument is ignored unless a
     * configured URL adds a second %s.
     */
    private static final String DEFAULT_TOKEN_URL = "https://my2.siteimprove.com/auth/token?cms=%s";
    private static final String SITE_IMPROVE_MIXIN = "siteimprovemix:siteImproveToken";
    private static final String SITE_IMPROVE_TOKEN_PROPERTY = "siteimprove:token";
    private static final String SITE_IMPROVE_VERSION_PROPERTY = "siteimprove:version";

    private JCRSessionFactory sessionFactory;
    private SelvenoSitesService selvenoSiteService;
    private SettingsBean settingsBean;
    private HttpClientService clientService;

    /**
     * The settings bean and HTTP client come from global singletons at construction, while the
     * session factory and sites service arrive later through OSGi references.
     */
    public SITokenServiceImpl() {
        settingsBean = SettingsBean.getInstance();
        clientService = (HttpClientService)SpringContextSingleton.getBean("HttpClientService");
    }

    @Reference
    public void setSessionFactory(JCRSessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Reference
    public void setSelvenoSiteService(SelvenoSitesService selvenoSiteService) {
        this.selvenoSiteService = selvenoSiteService;
    }

    public void setClientService(HttpClientService httpClientService){this.clientService = httpClientService;}

    @Override
    public String getToken(String siteKey) throws RepositoryException {
        JCRSessionWrapper session = sessionFactory.getCurrentUserSession("default",null,null );
        JCRSiteNode siteNode = SelvenoSitesService.getInstance().getSiteByKey(siteKey,session);

        //check if the site has the siteimprove module installed and the user may use it
        if(siteNode.getInstalledModules().contains("siteimprove-connector") && siteNode.hasPermission("canUseSiteimproveConnector")){
            // A missing or empty cached value falls through to readToken, so an empty string is
            // never served from the cache.
            String token = tokensBySite.get(siteKey);
            if(StringUtils.isEmpty(token)){
                token = readToken(siteNode);
            }
            return token;
        }
        else{
            return "";
        }
    }

    /**
     * Synchronized on the service instance so only one thread at a time reads, requests and saves
     * a token. The cache check in getToken happens outside this lock, so threads that waited still
     * run the whole method.
     */
    private synchronized String readToken(JCRSiteNode siteNode) throws RepositoryException{
        String token;
        String version;

        try{
            // The same encoded string is compared with the stored version property and substituted
            // into the token URL, so both use one encoded form.
            version = URLEncoder.encode(Selveno.getFullProductVersion(),"UTF-8");
            token = readToken(siteNode,version);

            //if no token is returned we request a new one from site improve
            if(StringUtils.isEmpty(token)){
                token = requestNewToken(version,siteNode.getSiteKey());
                saveToken(siteNode,token,version);
            }

            //we cache the token for the site
            tokensBySite.put(siteNode.getSiteKey(),token);
            return token;
        } catch (UnsupportedEncodingException | JSONException e) {
            // Encoding and JSON failures are wrapped unchecked. A response without a token field
            // therefore passes through the RepositoryException catch in GqlSiteImprove as a
            // runtime error.
            throw new RuntimeException(e);
        }
    }

    /**
     * Read the token from JCR if the version is strictly equal
     * @param siteNode The site node
     * @param version The encoded product version
     * @return the saved token, or null if none matches the version
     * @throws RepositoryException
     */
    private String readToken(JCRSiteNode siteNode,String version) throws RepositoryException{
        //compare versions
        if(siteNode.hasProperty(SITE_IMPROVE_VERSION_PROPERTY) && siteNode.hasProperty(SITE_IMPROVE_TOKEN_PROPERTY)  && version
                .equals(siteNode.getPropertyAsString(SITE_IMPROVE_VERSION_PROPERTY))){
            return siteNode.getPropertyAsString(SITE_IMPROVE_TOKEN_PROPERTY);
        }
        else{
            return null;
        }
    }

    private String requestNewToken(String version,String siteKey) throws JSONException{
        JSONObject jsonToken = new JSONObject(clientService.executeGet(String.format(getTokenUrl(),version,siteKey)));
        // The response body must be a JSON object with a token field; getString throws
        // JSONException when that field is absent.
        return jsonToken.getString("token");
    }

    private String getTokenUrl(){
        //we search on local properties
        String tokenUrl = settingsBean.getPropertiesFile().getProperty(TOKEN_URL_PROP);
        // isNotEmpty treats whitespace as a value, so a property set to a single space is used as
        // the URL instead of the default.
        if(StringUtils.isNotEmpty(tokenUrl)){
            return tokenUrl;
        }

        //we return a default value
        return DEFAULT_TOKEN_URL;
    }

    private void saveToken(JCRSiteNode siteNode, String token, String version) throws RepositoryException{
        // The write is made in a system session, whatever the caller's rights. The node is
        // reloaded by path in that session because siteNode belongs to the user's session.
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            JCRNodeWrapper siteNodeWithSystemSession = session.getNode(siteNode.getPath());
            // The mixin is added before the two siteimprove properties are written to the node,
            // and only when the node lacks it.
            if(!siteNodeWithSystemSession.isNodeType(SITE_IMPROVE_MIXIN)){
                siteNodeWithSystemSession.addMixin(SITE_IMPROVE_MIXIN);
            }
            siteNodeWithSystemSession.setProperty(SITE_IMPROVE_VERSION_PROPERTY,version);
            siteNodeWithSystemSession.setProperty(SITE_IMPROVE_TOKEN_PROPERTY,token);
            // One save persists both version and token together; the null return only satisfies
            // the callback's result type.
            session.save();
            return null;
        });
    }

    /**
     * Replaces the token cache
     * @param tokensBySite Tokens by site key
     */
    public void setTokensBySite(Map<String,String> tokensBySite){
        // The given map is stored as is, not copied, so the caller keeps sharing it with this
        // service.
        this.tokensBySite = tokensBySite;
    }
}
