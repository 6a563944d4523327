package ru.renremex.plantuml;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import host.StandInHost;

/**
 * The plug-in as the stand-in host loads it, with "admin" as the only system administrator, and a
 * client that keeps its session cookie.
 */
public final class PluginHost {

    public final Map<String, Object> settings = new ConcurrentHashMap<>();
    private final Server server;
    /**
     * The cookie manager keeps the session cookie between calls, so a token read by one GET
     * belongs to the same session as the next POST.
     */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    public PluginHost() throws Exception {
        // Port 0 makes the host pick a free port; send reads the real one back from the first
        // connector.
        server = StandInHost.start(0, Set.of("admin"), settings);
    }

    /**
     * Sends a request as user (null: anonymous); a body is sent as contentType. The response body
     * is read as ISO-8859-1 so that image bytes come through unchanged.
     */
    public HttpResponse<String> send(final String user, final String method, final String path,
            final String contentType, final String body) throws Exception {
        final HttpRequest.Builder request = HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path));
        if (user != null) {
            request.header("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":x").getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null) {
            request.header("Content-Type", contentType);
        }
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body));
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1));
    }

    public void stop() throws Exception {
        server.stop();
    }
}
