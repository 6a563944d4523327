package ru.renremex.plantuml.rest;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.renremex.plantuml.admin.AdminServlet;
import ru.renremex.plantuml.util.PlantUmlEncoder;

/**
 * REST proxy resource that renders PlantUML diagrams via an external
 * PlantUML server.
 *
 * <p>This endpoint accepts PlantUML source (POST text/plain or GET query param)
 * and returns the rendered diagram as PNG/SVG. It uses the base64-like encoding
 * scheme specific to PlantUML servers.</p>
 */
@Path("/proxy")
public class PlantUmlProxyResource {

    private static final Logger log = LoggerFactory.getLogger(PlantUmlProxyResource.class);

    private final PluginSettingsFactory pluginSettingsFactory;
    private final UserManager userManager;

    public PlantUmlProxyResource(
            final PluginSettingsFactory pluginSettingsFactory,
            final UserManager userManager) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.userManager = userManager;
    }

    /**
     * Render a PlantUML diagram from source posted in the body (raw text).
     *
     * @param source PlantUML source code
     * @param format output format: "svg" or "png" (default: "svg")
     * @param request the HTTP request (for auth check)
     * @return the rendered diagram image
     */
    @POST
    @Consumes("text/plain")
    @Produces({"image/png", "image/svg+xml"})
    public Response renderDiagram(
            final String source,
            @QueryParam("format") final String format,
            @Context final HttpServletRequest request) {
        return render(source, format, request);
    }

    /**
     * Render a PlantUML diagram from source passed as a query parameter.
     *
     * @param source PlantUML source code (URL-encoded)
     * @param format output format: "svg" or "png" (default: "svg")
     * @param request the HTTP request (for auth check)
     * @return the rendered diagram image
     */
    @GET
    @Produces({"image/png", "image/svg+xml"})
    public Response renderDiagramGet(
            @QueryParam("source") final String source,
            @QueryParam("format") final String format,
            @Context final HttpServletRequest request) {
        return render(source, format, request);
    }

    /**
     * Shared by the POST and GET entry points, so both get the same auth, validation and fallback
     * rules.
     */
    private Response render(final String source, final String format, final HttpServletRequest request) {
        // Check authentication
        final UserProfile user = userManager.getRemoteUser(request);
        // Any logged-in user may render diagrams. Only a remote user of null is rejected.
        if (user == null) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity("Authentication required").build();
        }

        // This check runs before settings are read or any network call is made. Whitespace-only
        // source counts as missing.
        if (source == null || source.trim().isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("source parameter is required").build();
        }

        // Unknown or missing formats fall back to svg
        String outputFormat = "svg";
        // Matching ignores case and surrounding spaces, so " PNG " selects png. Any other value
        // silently yields svg instead of an error.
        if (format != null) {
            final String requested = format.trim().toLowerCase();
            if (requested.equals("svg") || requested.equals("png")) {
                outputFormat = requested;
            }
        }

        // The same type is sent as the upstream Accept header and as the response Content-Type, so
        // the two always agree.
        final String contentType = "svg".equals(outputFormat) ? "image/svg+xml" : "image/png";

        // Read PlantUML server URL from settings
        final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
        String serverUrl = (String) settings.get(AdminServlet.SETTINGS_KEY);
        // Unlike the admin page, an empty or blank stored URL also falls back to the default.
        if (serverUrl == null || serverUrl.trim().isEmpty()) {
            serverUrl = AdminServlet.DEFAULT_SERVER_URL;
        }

        // Encode PlantUML source
        final String encoded;
        try {
            // Trimming here means sources that differ only in outer whitespace encode the same
            // way.
            encoded = PlantUmlEncoder.encode(source.trim());
        } catch (final IOException e) {
            log.error("Failed to encode PlantUML source", e);
            return Response.serverError()
                    .entity("Failed to encode PlantUML source: " + e.getMessage()).build();
        }

        // Build target URL
        final String base = serverUrl.endsWith("/") ?
                serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
        final String targetUrl = base + "/" + outputFormat + "/" + encoded;

        log.debug("Proxying PlantUML request to: {}", targetUrl);

        // Fetch from PlantUML server
        try {
            // The encoded text uses only 0-9, A-Z, a-z, '-' and '_', so it is valid in a URI path.
            // A malformed server URL fails here and is caught below.
            final URL url = new URI(targetUrl).toURL();
            final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Timeouts are in milliseconds: 10 s to connect and 30 s to read. A hung server then
            // turns into a 500 instead of holding the request open.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Accept", contentType);

            final int status = conn.getResponseCode();
            // Any status other than 200, including redirects that were not followed, is passed
            // back to the caller with a short text body.
            if (status != HttpURLConnection.HTTP_OK) {
                log.warn("PlantUML server returned HTTP {}: {}", status, targetUrl);
                conn.disconnect();
                return Response.status(status)
                        .entity("PlantUML server returned: " + status).build();
            }

            // The stream is opened now but read only when JAX-RS writes the entity. The finally
            // block closes it even if the client goes away partway through.
            final InputStream imageStream = conn.getInputStream();
            final StreamingOutput output = new StreamingOutput() {
                @Override
                public void write(final OutputStream outputStream) throws IOException {
                    try {
                        final byte[] buf = new byte[8192];
                        int read;
                        while ((read = imageStream.read(buf)) != -1) {
                            outputStream.write(buf, 0, read);
                        }
                    } finally {
                        imageStream.close();
                    }
                }
            };

            // Responses may be cached for an hour. The URL carries the whole encoded source, so
            // the same diagram gives the same URL.
            return Response.ok(output)
                    .header("Content-Type", contentType)
                    .header("Cache-Control", "public, max-age=3600")
                    .build();
        } catch (final Exception e) {
            // Errors while setting up the connection, or while reading the status, end up here as
            // a 500 carrying the exception message.
            log.error("Error fetching from PlantUML server: {}", targetUrl, e);
            return Response.serverError()
                    .entity("Error fetching from PlantUML server: " + e.getMessage()).build();
        }
    }
}
