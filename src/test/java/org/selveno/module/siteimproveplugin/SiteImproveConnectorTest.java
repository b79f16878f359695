/*
 * Starts the host once for the whole class, with the module's compiled classes, a local token
 * server and the sample content, then drives the module over HTTP through GraphQL token and
 * liveURL queries and the visibility endpoint. The repository, the settings, the token service and
 * its proxy cache are static and shared by every test. So reset puts back the content, the token
 * cache and the acme proxy entry before each test, and tests that change a setting or the HTTP
 * client restore it in finally.
 */
package org.selveno.module.siteimproveplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Properties;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.selveno.bin.Selveno;
import org.selveno.module.siteimproveplugin.services.SITokenService;
import org.selveno.module.siteimproveplugin.services.impl.JCRUrlServiceImpl;
import org.selveno.module.siteimproveplugin.services.impl.SITokenServiceImpl;
import org.selveno.osgi.BundleUtils;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.notification.HttpClientService;
import org.selveno.settings.SettingsBean;

import tokenservice.TokenServer;

/**
 * The GraphQL queries and the visibility check, through the host stand-in's start with the sample content of stubs/.
 */
public class SiteImproveConnectorTest {
    /**
     * Read twice, by the host at start and by reset before each test, so every test begins from
     * the file's content.
     */
    private static final File CONTENT = new File("stubs/content.json");
    private static int port;
    private static SITokenServiceImpl tokenService;

    @BeforeClass
    public static void start() throws Exception {
        Properties settings = new Properties();
        try (Reader reader = new FileReader("stubs/selveno.properties")) {
            settings.load(reader);
        }
        // Port 0 makes Jetty bind any free port; the port actually bound is read back from the
        // connector after start.
        settings.setProperty("httpPort", "0");
        // Aims the token URL setting at a local token server started on a free port.
        settings.setProperty("siteImprove.token.url",
                "http://localhost:" + TokenServer.start(0).getAddress().getPort() + "/auth/token?cms=%s");
        // Selveno.start takes the settings as a file, so the changed properties go to a temporary
        // one that is removed when the JVM exits.
        File file = File.createTempFile("selveno", ".properties");
        file.deleteOnExit();
        try (Writer writer = new FileWriter(file)) {
            settings.store(writer, null);
        }
        // Deploys from target/classes, so the module must be compiled before the test runs.
        Server host = Selveno.start(new File("target/classes"), file, CONTENT);
        // Selveno.start builds the server with a single address, so connector 0 is the only one
        // and holds the bound port.
        port = ((ServerConnector) host.getConnectors()[0]).getLocalPort();
        // The registry keeps one service per type and ignores the filter; the cast to the
        // implementation exposes the setters the tests use to swap the cache and the HTTP client.
        tokenService = (SITokenServiceImpl) BundleUtils.getOsgiService(SITokenService.class, null);
    }

    @Before
    public void reset() throws Exception {
        // Content is held in memory and changed in place by tests, so it is replaced by a fresh
        // parse of the file.
        setContent(new String(Files.readAllBytes(CONTENT.toPath()), "UTF-8"));
        // Without this, a token cached by an earlier test would be returned whatever the node now
        // holds.
        tokenService.setTokensBySite(new HashMap<>());
        // Only acme's proxy entry is cleared because acme is the only site whose rule a test
        // changes.
        JCRUrlServiceImpl.clearProxyEntry("acme");
    }

    @Test
    public void tokenIsRequestedStoredAndCached() throws Exception {
        String token = token("acme");
        // Expects 36 hex digits and dashes, the length of a UUID in its usual text form; the
        // failure message shows the token.
        assertTrue(token, token.matches("[0-9a-f-]{36}"));
        assertEquals(token, token("acme"));
        JCRNodeWrapper site = node("/sites/acme");
        // The mixin must be declared in the module's definitions.cnd, since the host's addMixin
        // rejects any type not read from it.
        assertTrue(site.isNodeType("siteimprovemix:siteImproveToken"));
        assertEquals(token, site.getPropertyAsString("siteimprove:token"));
        // The version holds a space, which URLEncoder turns into a plus sign, so the stored value
        // is the encoded form.
        assertEquals(URLEncoder.encode(Selveno.getFullProductVersion(), "UTF-8"), site.getPropertyAsString("siteimprove:version"));
    }

    @Test
    public void storedTokenIsReusedForTheProductVersionOnly() throws Exception {
        // The stored site's token comes back unchanged, while oldversion must get a new token that
        // differs from the stored one and is written back to its node.
        assertEquals("stored-token", token("stored"));
        String token = token("oldversion");
        assertNotEquals("old-token", token);
        assertEquals(token, node("/sites/oldversion").getPropertyAsString("siteimprove:token"));
    }

    @Test
    public void noTokenWithoutModuleOrPermissionAndUnknownSiteIsAnError() throws Exception {
        // Sites lacking the module or the permission answer an empty token, not an error; the
        // unknown key goes through query directly because token expects data and would throw on
        // errors.
        assertEquals("", token("noperm"));
        assertEquals("", token("nomodule"));
        assertTrue(query("{ siteImprove { token(siteKey: \"unknown\") } }").has("errors"));
        // A normal site still answers after the failed query.
        assertEquals("stored-token", token("stored"));
    }

    @Test
    public void replacedCacheAndClientAreUsed() throws Exception {
        String token = token("acme");
        // The node is changed behind the service, yet the next answer still comes from the cache.
        node("/sites/acme").setProperty("siteimprove:token", "changed");
        assertEquals(token, token("acme"));
        // An empty cache makes the service read the node again, so the changed value comes back.
        tokenService.setTokensBySite(new HashMap<>());
        assertEquals("changed", token("acme"));
        // This client answers any GET with a fixed token body, so oldversion, which needs a new
        // token, gets from-client, showing the replaced client is used.
        tokenService.setClientService(new HttpClientService() {
            @Override
            public String executeGet(String url) {
                return "{\"token\": \"from-client\"}";
            }
        });
        try {
            assertEquals("from-client", token("oldversion"));
        } finally {
            // The service is shared by all tests, so the host's client bean is put back even when
            // the assertion fails.
            tokenService.setClientService((HttpClientService) SpringContextSingleton.getBean("HttpClientService"));
        }
    }

    @Test
    public void liveUrlAppliesTheSiteProxyRule() throws Exception {
        assertEquals("https://www.acme.example.com/en/home", liveURL("/sites/acme/home", "en"));
        assertEquals("https://www.acme.example.com/fr/home", liveURL("/sites/acme/home", "fr"));
    }

    @Test
    public void liveUrlWithoutMatchingRuleIsAbsolute() throws Exception {
        // Without a matching rule the URL is the server name, the request's port and the live
        // render path: workspace, locale, node path and .html.
        assertEquals("http://acme.example.com:" + port + "/cms/render/live/en/sites/acme/news/today.html",
                liveURL("/sites/acme/news/today", "en"));
        assertEquals("http://127.0.0.1:" + port + "/cms/render/live/en/sites/nomodule/home.html",
                liveURL("/sites/nomodule/home", "en"));
        Properties settings = SettingsBean.getInstance().getPropertiesFile();
        // With the override at 80, the expected URL has no port part; the default 0 means the
        // request's port.
        settings.setProperty("siteURLPortOverride", "80");
        try {
            assertEquals("http://noperm.example.com/cms/render/live/en/sites/noperm/home.html", liveURL("/sites/noperm/home", "en"));
        } finally {
            // Settings are a shared singleton that reset does not restore, so the override goes
            // back to 0 here.
            settings.setProperty("siteURLPortOverride", "0");
        }
    }

    @Test
    public void liveUrlOfUnpublishedPageIsNullAndInvalidLocaleAnError() throws Exception {
        // The draft page answers JSON null rather than an error; the host's live workspace holds
        // only nodes marked published.
        assertEquals(JSONObject.NULL, liveURL("/sites/acme/draft", "en"));
        // A malformed locale makes the query fail with errors, and the following valid query must
        // still work.
        assertTrue(query("{ siteImprove { liveURL(pagePath: \"/sites/acme/home\", locale: \"e-n\") } }").has("errors"));
        assertEquals("https://www.acme.example.com/en/home", liveURL("/sites/acme/home", "en"));
    }

    @Test
    public void proxyRuleIsCachedUntilCleared() throws Exception {
        // Loads acme's rule into the cache.
        liveURL("/sites/acme/home", "en");
        node("/sites/acme").setProperty("siteimprove:replace", "https://acme.example.org/$2");
        // The new replacement is ignored until the cache entry is cleared.
        assertEquals("https://www.acme.example.com/en/home", liveURL("/sites/acme/home", "en"));
        JCRUrlServiceImpl.clearProxyEntry("acme");
        assertEquals("https://acme.example.org/home", liveURL("/sites/acme/home", "en"));
    }

    @Test
    public void visibilityNeedsOneSiteWithModuleAndPermission() throws Exception {
        assertEquals(true, visibility("/sites/acme"));
        // Site a has the module but no permission and site b the permission but no module, so
        // neither alone makes the entry visible.
        setContent("{\"/sites\": {}, \"/sites/a\": {\"installedModules\": [\"siteimprove-connector\"]},"
                + " \"/sites/b\": {\"permissions\": [\"canUseSiteimproveConnector\"]}}");
        assertEquals(false, visibility("/sites/a"));
        // With no /sites node at all, the check is expected to answer true.
        setContent("{\"/users\": {}}");
        assertEquals(true, visibility("/users"));
    }

    /**
     * Replaces the whole repository, which every session sees at once.
     */
    private static void setContent(String json) {
        JCRSessionFactory.getInstance().setNodes(new JSONObject(json));
    }

    private static JCRNodeWrapper node(String path) throws Exception {
        // The default workspace also shows unpublished nodes, and changes to a node are kept at
        // once without save.
        return JCRSessionFactory.getInstance().getCurrentUserSession("default", null, null).getNode(path);
    }

    /**
     * Site keys and page paths are pasted unescaped into the query's string literals, so they must
     * not hold quotes; getJSONObject throws when the answer carries errors instead of data.
     */
    private static String token(String siteKey) throws Exception {
        return query("{ siteImprove { token(siteKey: \"" + siteKey + "\") } }").getJSONObject("data")
                .getJSONObject("siteImprove").getString("token");
    }

    /**
     * Returns Object so that JSONObject.NULL from an unpublished page can be compared.
     */
    private static Object liveURL(String pagePath, String locale) throws Exception {
        return query("{ siteImprove { liveURL(pagePath: \"" + pagePath + "\", locale: \"" + locale + "\") } }")
                .getJSONObject("data").getJSONObject("siteImprove").get("liveURL");
    }

    private static Object visibility(String path) throws Exception {
        // The key is the bean name of the module's Visibility bean, since the host answers one
        // entry per Visibility bean under its name.
        return get("/cms/visibility?path=" + path).get("siteimproveVisibility");
    }

    private static JSONObject query(String query) throws Exception {
        // The query is URL-encoded because it holds braces, quotes and spaces.
        return get("/modules/graphql?query=" + URLEncoder.encode(query, "UTF-8"));
    }

    private static JSONObject get(String path) throws Exception {
        try (Scanner answer = new Scanner(new URL("http://127.0.0.1:" + port + path).openStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next returns the whole body
            // at once.
            return new JSONObject(answer.useDelimiter("\\A").next());
        }
    }
}
