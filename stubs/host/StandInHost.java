// Stand-in for Bitbucket Server, the host that loads this plug-in: it registers the modules that
// atlassian-plugin.xml names, hands them its services and serves them over HTTP. Sign-in is a plain
// stand-in: the user is the name in the HTTP Basic header and passwords are not checked.
package host;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;

public final class StandInHost {

    /** Arguments: the port (default 8080) and the system admins' user names, comma-separated (default admin). */
    public static void main(final String[] args) throws Exception {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        final Set<String> admins = Set.of((args.length > 1 ? args[1] : "admin").split(","));
        start(port, admins, new ConcurrentHashMap<>()).join();
    }

    /** Starts the host on port (0 picks a free one), keeping the global plug-in settings in settings. */
    public static Server start(final int port, final Set<String> admins, final Map<String, Object> settings)
            throws Exception {
        final Map<Class<?>, Object> services = new HashMap<>();
        services.put(UserManager.class, new UserManager() {
            @Override
            public UserProfile getRemoteUser(final HttpServletRequest request) {
                final String header = request.getHeader("Authorization");
                if (header == null || !header.startsWith("Basic ")) {
                    return null;
                }
                final String credentials = new String(Base64.getDecoder().decode(header.substring(6)),
                        StandardCharsets.UTF_8);
                final UserKey key = new UserKey(credentials.split(":", 2)[0]);
                return () -> key;
            }

            @Override
            public boolean isSystemAdmin(final UserKey userKey) {
                return admins.contains(userKey.getStringValue());
            }
        });
        services.put(LoginUriProvider.class, (LoginUriProvider) returnUri ->
                URI.create("/login?next=" + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8)));
        final PluginSettings globalSettings = new PluginSettings() {
            @Override
            public Object get(final String key) {
                return settings.get(key);
            }

            @Override
            public Object put(final String key, final Object value) {
                return settings.put(key, value);
            }
        };
        services.put(PluginSettingsFactory.class, (PluginSettingsFactory) () -> globalSettings);
        final VelocityEngine velocity = new VelocityEngine();
        velocity.setProperty("resource.loaders", "class");
        velocity.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
        velocity.init();
        services.put(TemplateRenderer.class, (TemplateRenderer) (name, context, writer) ->
                velocity.getTemplate(name, "UTF-8").merge(new VelocityContext(context), writer));

        final Element descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(StandInHost.class.getResourceAsStream("/atlassian-plugin.xml")).getDocumentElement();
        final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // Only the first servlet module in atlassian-plugin.xml is registered, under
        // /plugins/servlet plus its first url-pattern; the real host registers every module the
        // descriptor lists.
        final Element servlet = (Element) descriptor.getElementsByTagName("servlet").item(0);
        context.addServlet(new ServletHolder((Servlet) create(Class.forName(servlet.getAttribute("class")), services)),
                "/plugins/servlet" + text(servlet, "url-pattern"));

        // Likewise only the first rest module is read, with the first package it names.
        final Element rest = (Element) descriptor.getElementsByTagName("rest").item(0);
        // The rest module's package is listed from the class folder: the class scanner of Jersey 1
        // cannot read Java 17 class files.
        final String restPackage = text(rest, "package");
        final ResourceConfig resources = new DefaultResourceConfig();
        // WADL would need a JAXB implementation, which Java 17 no longer ships.
        resources.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        for (final URL folder : Collections.list(
                StandInHost.class.getClassLoader().getResources(restPackage.replace('.', '/')))) {
            for (final String file : new File(folder.toURI()).list((dir, name) -> name.endsWith(".class"))) {
                final Class<?> type = Class.forName(restPackage + "." + file.substring(0, file.length() - 6));
                if (type.isAnnotationPresent(Path.class)) {
                    resources.getSingletons().add(create(type, services));
                }
            }
        }
        context.addServlet(new ServletHolder(new ServletContainer(resources)),
                "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");

        final Server server = new Server(port);
        server.setHandler(context);
        server.start();
        return server;
    }

    /** Creates a module's class through its constructor, handing it the host services that it takes. */
    private static Object create(final Class<?> type, final Map<Class<?>, Object> services) throws Exception {
        final var constructor = type.getConstructors()[0];
        return constructor.newInstance(Arrays.stream(constructor.getParameterTypes()).map(services::get).toArray());
    }

    private static String text(final Element element, final String tag) {
        return element.getElementsByTagName(tag).item(0).getTextContent().trim();
    }
}
