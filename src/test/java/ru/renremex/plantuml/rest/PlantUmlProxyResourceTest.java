/*
 * Tests the REST proxy that takes PlantUML source from a POST body or a GET query and returns the
 * image fetched from the configured PlantUML server. Two loopback upstreams start once for the
 * whole class: PlantUML's own PicoWebServer for real rendering, and a recorder that logs each
 * request path and answers 503, so a test can see which path the proxy asked for without any
 * rendering. Each test starts a fresh PluginHost, points the stored server URL at one upstream
 * through host.settings, and calls the proxy as "bob", a user who is not an admin.
 */
package ru.renremex.plantuml.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sourceforge.plantuml.picoweb.PicoWebServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.renremex.plantuml.PluginHost;
import ru.renremex.plantuml.admin.AdminServlet;
import ru.renremex.plantuml.util.PlantUmlEncoder;

public class PlantUmlProxyResourceTest {

    private static final String PROXY = "/rest/plantuml/1.0/proxy";
    private static final String SOURCE = "@startuml\nAlice -> Bob: hello\n@enduml";

    /** The real PlantUML server, on loopback. */
    private static ServerSocket plantUml;
    /** A loopback server that records the paths asked of it and answers 503. */
    private static HttpServer recorder;
    /**
     * A thread-safe list, because the recorder's handler thread adds to it while the test thread
     * reads it.
     */
    private static final List<String> recorded = new CopyOnWriteArrayList<>();

    private PluginHost host;

    @BeforeClass
    public static void startUpstreams() throws Exception {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server
        // reachable only from this machine.
        plantUml = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final Thread loop = new Thread(() -> {
            try {
                // serverLoop blocks while accepting connections; closing the socket in
                // stopUpstreams makes it throw IOException, which ends this thread.
                PicoWebServer.serverLoop(plantUml);
            } catch (final IOException e) {
                // closed after the tests
            }
        });
        // A daemon thread cannot keep the JVM running after the tests end.
        loop.setDaemon(true);
        loop.start();
        recorder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        recorder.createContext("/", exchange -> {
            recorded.add(exchange.getRequestURI().getPath());
            // A length of -1 sends the 503 with no response body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        recorder.start();
    }

    @AfterClass
    public static void stopUpstreams() throws Exception {
        recorder.stop(0);
        plantUml.close();
    }

    @Before
    public void startHost() throws Exception {
        host = new PluginHost();
        // The recorder is shared by all tests, so its list is emptied before each one.
        recorded.clear();
    }

    @After
    public void stopHost() throws Exception {
        host.stop();
    }

    private void useServer(final String url) {
        host.settings.put(AdminServlet.SETTINGS_KEY, url);
    }

    private HttpResponse<String> post(final String user, final String source, final String query) throws Exception {
        return host.send(user, "POST", PROXY + query, "text/plain", source);
    }

    private HttpResponse<String> get(final String query) throws Exception {
        return host.send("bob", "GET", PROXY + query, null, null);
    }

    @Test
    public void renderByPostGivesSvg() throws Exception {
        // The proxy appends "/svg/" and the encoded source to this URL, so the request reaches
        // PicoWebServer under /plantuml.
        useServer("http://127.0.0.1:" + plantUml.getLocalPort() + "/plantuml");
        final HttpResponse<String> svg = post("bob", SOURCE, "");
        assertEquals(200, svg.statusCode());
        assertEquals("image/svg+xml", svg.headers().firstValue("Content-Type").get());
        assertTrue(svg.body().contains("<svg") && svg.body().contains(">Alice<") && svg.body().contains(">Bob<"));
    }

    @Test
    public void renderByGetGivesPng() throws Exception {
        useServer("http://127.0.0.1:" + plantUml.getLocalPort() + "/plantuml");
        final HttpResponse<String> png = get("?format=png&source=" + URLEncoder.encode(SOURCE, StandardCharsets.UTF_8));
        assertEquals(200, png.statusCode());
        assertEquals("image/png", png.headers().firstValue("Content-Type").get());
        assertTrue(png.body().startsWith("\u0089PNG"));
    }

    @Test
    public void anonymousAndMissingSourceAreRefusedBeforeAnyUpstreamCall() throws Exception {
        // The recorder serves as upstream here so that any request that got past the checks would
        // show up in recorded.
        useServer("http://127.0.0.1:" + recorder.getAddress().getPort());
        // Anonymous callers get 401 here, where the admin page redirects to login; a missing
        // source parameter and a body of only whitespace each give 400.
        assertEquals(401, post(null, SOURCE, "").statusCode());
        assertEquals(400, get("").statusCode());
        assertEquals(400, post("bob", " \n ", "").statusCode());
        assertTrue(recorded.isEmpty());
    }

    @Test
    public void upstreamPathFollowsFormatAndServerUrl() throws Exception {
        // The recorded paths hold no "//", so the trailing slash of the stored URL is dropped
        // before the format is appended.
        useServer("http://127.0.0.1:" + recorder.getAddress().getPort() + "/plantuml/");
        // " PNG " is trimmed and lower-cased to png, the unknown "gif" falls back to svg, and
        // source with surrounding whitespace encodes the same as SOURCE, giving the three paths
        // checked below.
        post("bob", SOURCE, "?format=%20PNG%20");
        post("bob", SOURCE, "?format=gif");
        post("bob", "\n " + SOURCE + " \n", "");
        final String encoded = PlantUmlEncoder.encode(SOURCE);
        assertEquals(List.of("/plantuml/png/" + encoded, "/plantuml/svg/" + encoded, "/plantuml/svg/" + encoded),
                recorded);
    }

    @Test
    public void upstreamFailuresAreReported() throws Exception {
        useServer("http://127.0.0.1:" + recorder.getAddress().getPort());
        final HttpResponse<String> refused = post("bob", SOURCE, "");
        // The upstream's status is passed on as the proxy's status, with a text body naming it.
        assertEquals(503, refused.statusCode());
        assertEquals("PlantUML server returned: 503", refused.body());
        // Nothing listens on loopback port 1, so the connection fails and the proxy answers 500
        // instead of passing on a status.
        useServer("http://127.0.0.1:1/plantuml");
        final HttpResponse<String> unreachable = post("bob", SOURCE, "");
        assertEquals(500, unreachable.statusCode());
        assertTrue(unreachable.body().startsWith("Error fetching from PlantUML server"));
    }

    @Test
    public void blankStoredUrlFallsBackToDefault() throws Exception {
        // A blank stored URL must make the proxy use AdminServlet.DEFAULT_SERVER_URL.
        useServer(" ");
        final List<URI> asked = new CopyOnWriteArrayList<>();
        final ProxySelector system = ProxySelector.getDefault();
        // Every connection is sent to a closed loopback port as its proxy, so none leaves this machine.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(final URI uri) {
                // The first URI asked for is the request the proxy built, which the check at the
                // end compares with the default URL.
                asked.add(uri);
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), 1)));
            }

            @Override
            public void connectFailed(final URI uri, final SocketAddress address, final IOException e) {
            }
        });
        try {
            assertEquals(500, post("bob", SOURCE, "").statusCode());
        } finally {
            // The system selector is restored even when the assertion fails, so later tests
            // connect normally.
            ProxySelector.setDefault(system);
        }
        assertEquals(URI.create(AdminServlet.DEFAULT_SERVER_URL + "/svg/" + PlantUmlEncoder.encode(SOURCE)), asked.get(0));
    }
}
