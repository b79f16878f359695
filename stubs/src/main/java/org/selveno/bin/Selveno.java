// Stand-in for the Selveno CMS: not the real CMS. Its start does the part of the host that the module
// needs: it registers the CMS services, deploys the module (node types, Spring file, OSGi components)
// and serves the GraphQL schema and the UI's visibility check.
package org.selveno.bin;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Map;
import java.util.Scanner;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import graphql.annotations.processor.GraphQLAnnotations;
import graphql.schema.GraphQLSchema;
import graphql.servlet.SimpleGraphQLServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;
import org.selveno.modules.graphql.provider.dxm.DXGraphQLExtensionsProvider;
import org.selveno.modules.graphql.provider.dxm.DXGraphQLProvider;
import org.selveno.osgi.BundleUtils;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.notification.HttpClientService;
import org.selveno.services.seo.urlrewrite.UrlRewriteService;
import org.selveno.services.sites.SelvenoSitesService;
import org.selveno.services.uicomponents.bean.Visibility;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.settings.SettingsBean;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The CMS host.
 */
public class Selveno {

    /**
     * @return the product version, which holds a space to be URL-encoded
     */
    public static String getFullProductVersion() {
        return "8.1.0.0 stand-in";
    }

    /**
     * Starts the host until it is stopped.
     * @param args The module's jar or classes folder, the settings file, the content file
     */
    public static void main(String[] args) throws Exception {
        start(new File(args[0]), new File(args[1]), new File(args[2])).join();
    }

    /**
     * Starts the host on the port of the setting httpPort (0: any free port).
     * @return the started server
     */
    public static Server start(File module, File settings, File content) throws Exception {
        try (Reader reader = new FileReader(settings)) {
            SettingsBean.getInstance().getPropertiesFile().load(reader);
        }
        JCRSessionFactory.getInstance().setNodes(new JSONObject(new String(Files.readAllBytes(content.toPath()), "UTF-8")));
        BundleUtils.registerService(JCRSessionFactory.class, JCRSessionFactory.getInstance());
        BundleUtils.registerService(SelvenoSitesService.class, SelvenoSitesService.getInstance());
        GenericApplicationContext spring = SpringContextSingleton.getContext();
        spring.getBeanFactory().registerSingleton("UrlRewriteService", new UrlRewriteService());
        spring.getBeanFactory().registerSingleton("HttpClientService", new HttpClientService());

        URLClassLoader loader = new URLClassLoader(new URL[] {module.toURI().toURL()}, Selveno.class.getClassLoader());
        Matcher nodeType = Pattern.compile("^\\[([^\\]\\s]+)\\]", Pattern.MULTILINE)
                .matcher(read(loader.findResource("META-INF/definitions.cnd")));
        while (nodeType.find()) {
            JCRSessionFactory.getInstance().getNodeTypes().add(nodeType.group(1));
        }
        spring.setClassLoader(loader);
        String root = module.isDirectory() ? module.toURI().toString() : "jar:" + module.toURI() + "!/";
        new XmlBeanDefinitionReader(spring).loadBeanDefinitions(root + "META-INF/spring/*.xml");
        spring.refresh();
        Manifest manifest = new Manifest(loader.findResource("META-INF/MANIFEST.MF").openStream());
        for (String descriptor : manifest.getMainAttributes().getValue("Service-Component").split(",")) {
            deploy(loader, loader.findResource(descriptor.trim()));
        }

        for (Class<?> extension : BundleUtils.getOsgiService(DXGraphQLExtensionsProvider.class, null).getExtensions()) {
            GraphQLAnnotations.getInstance().registerTypeExtension(extension);
        }
        GraphQLSchema schema = GraphQLSchema.newSchema().query(GraphQLAnnotations.object(DXGraphQLProvider.Query.class)).build();
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(new ServletHolder(SimpleGraphQLServlet.builder(schema).build()), "/modules/graphql");
        handler.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                try {
                    JCRNodeWrapper node = JCRSessionFactory.getInstance().getCurrentUserSession("default", null, null)
                            .getNode(request.getParameter("path"));
                    JSONObject answer = new JSONObject();
                    for (Map.Entry<String, Visibility> bean : spring.getBeansOfType(Visibility.class).entrySet()) {
                        answer.put(bean.getKey(), bean.getValue().getRealValue(node, new SelvenoUser(), request.getLocale(), request));
                    }
                    response.setContentType("application/json");
                    response.getWriter().write(answer.toString());
                } catch (RepositoryException e) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
                }
            }
        }), "/cms/visibility");
        int port = Integer.parseInt(SettingsBean.getInstance().getPropertiesFile().getProperty("httpPort", "8080"));
        Server server = new Server(new InetSocketAddress("localhost", port));
        server.setHandler(handler);
        server.start();
        return server;
    }

    /**
     * Creates a component of its descriptor, binds its references to the registered services and
     * registers it under the interfaces that it provides, as the OSGi container does.
     */
    private static void deploy(ClassLoader loader, URL descriptor) throws Exception {
        Document component = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor.openStream());
        Element implementation = (Element) component.getElementsByTagName("implementation").item(0);
        // Only the no-argument constructor runs; unlike an OSGi declarative-services container, no
        // activate method is ever called.
        Object instance = loader.loadClass(implementation.getAttribute("class")).getConstructor().newInstance();
        NodeList references = component.getElementsByTagName("reference");
        for (int i = 0; i < references.getLength(); i++) {
            Element reference = (Element) references.item(i);
            Class<?> type = loader.loadClass(reference.getAttribute("interface"));
            // Each reference is bound once, to whatever the registry holds at that moment,
            // possibly null, and any target filter is ignored; a declarative-services container
            // would leave a component with an unsatisfied mandatory reference inactive and would
            // honour the filter.
            instance.getClass().getMethod(reference.getAttribute("bind"), type).invoke(instance, BundleUtils.getOsgiService(type, null));
        }
        NodeList provides = component.getElementsByTagName("provide");
        for (int i = 0; i < provides.getLength(); i++) {
            BundleUtils.registerService(loader.loadClass(((Element) provides.item(i)).getAttribute("interface")), instance);
        }
    }

    private static String read(URL resource) throws IOException {
        try (Scanner scanner = new Scanner(resource.openStream(), "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }
}
