/*
 * Serves the plugin's admin page for the PlantUML server URL. Each request passes checkAdminAccess
 * first, which writes a login redirect or a 403 and stops the handler for anyone who is not a
 * system administrator. GET reads the stored URL from the global plugin settings, falling back to
 * the default. It then makes sure the session holds a form token and renders the template with
 * both values. POST compares the submitted token with the session token, stores the trimmed URL,
 * and redirects back to the page. A POST can only pass the token check after a GET in the same
 * session, because only GET creates the token.
 */
package ru.renremex.plantuml.admin;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.net.URI;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin servlet for PlantUML plugin configuration.
 * <p>
 * System administrators can configure the PlantUML server URL via a simple HTML form.
 * All settings are persisted in the global plugin settings store.
 * </p>
 */
public class AdminServlet extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(AdminServlet.class);

    /**
     * Plugin settings key for the PlantUML server URL.
     */
    public static final String SETTINGS_KEY = "ru.renremex.bitbucket-plantuml-plugin:plantuml.server.url";

    /**
     * Default PlantUML server URL.
     */
    public static final String DEFAULT_SERVER_URL = "https://www.plantuml.com/plantuml";

    /**
     * Session attribute name shared by generateXsrfToken and isValidXsrfToken; changing it in one
     * place alone would make every POST fail.
     */
    private static final String XSRF_TOKEN_SESSION_KEY = "plantuml.xsrf.token";

    /**
     * A single generator shared by all requests.
     */
    private static final SecureRandom XSRF_RANDOM = new SecureRandom();

    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final PluginSettingsFactory pluginSettingsFactory;
    private final TemplateRenderer templateRenderer;

    public AdminServlet(
            UserManager userManager,
            LoginUriProvider loginUriProvider,
            PluginSettingsFactory pluginSettingsFactory,
            TemplateRenderer templateRenderer) {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.templateRenderer = templateRenderer;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (!checkAdminAccess(req, resp)) {
            return;
        }

        final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
        // A null value means no URL has been saved yet, so the form shows the default.
        String serverUrl = (String) settings.get(SETTINGS_KEY);
        if (serverUrl == null) {
            serverUrl = DEFAULT_SERVER_URL;
        }

        // Reuses the existing session token if present, so reloading the page keeps one token per
        // session.
        final String xsrfToken = generateXsrfToken(req);

        final Map<String, Object> context = new HashMap<String, Object>();
        context.put("serverUrl", serverUrl);
        context.put("xsrfToken", xsrfToken);
        // True only when the query string carries saved=true, which the POST redirect adds.
        context.put("saved", "true".equals(req.getParameter("saved")));
        context.put("baseUrl", req.getContextPath());

        resp.setContentType("text/html;charset=UTF-8");
        templateRenderer.render("templates/admin.vm", context, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (!checkAdminAccess(req, resp)) {
            return;
        }

        final String submittedToken = req.getParameter("xsrfToken");
        if (!isValidXsrfToken(req, submittedToken)) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid security token");
            return;
        }

        final String newUrl = req.getParameter("plantumlServerUrl");
        // A missing or blank URL leaves the stored value unchanged, yet the redirect below still
        // reports saved=true.
        if (newUrl != null && !newUrl.trim().isEmpty()) {
            final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
            settings.put(SETTINGS_KEY, newUrl.trim());
            log.info("PlantUML server URL updated to: {}", newUrl.trim());
        }

        // Redirecting after the POST means a browser refresh reloads the page rather than
        // resubmitting the form. The request URI excludes any query string, so saved=true is the
        // only parameter.
        resp.sendRedirect(req.getRequestURI() + "?saved=true");
    }

    /**
     * Verify admin access. Redirects to login if not authenticated,
     * returns 403 if authenticated but not admin.
     *
     * @return true if the user is an authenticated admin
     */
    private boolean checkAdminAccess(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // A null user means the request is not authenticated. The login URI is built from the
        // request path so the user is sent back here after login.
        final UserProfile user = userManager.getRemoteUser(req);
        if (user == null) {
            resp.sendRedirect(loginUriProvider.getLoginUri(URI.create(req.getRequestURI())).toString());
            return false;
        }
        // Each false return has already written a redirect or an error, so callers must return
        // without touching the response again.
        if (!userManager.isSystemAdmin(user.getUserKey())) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "System administrator access required");
            return false;
        }
        return true;
    }

    /**
     * Generate or retrieve an XSRF token stored in the session.
     * The token is used as a hidden form field and validated on POST.
     */
    private String generateXsrfToken(HttpServletRequest req) {
        final HttpSession session = req.getSession(true);
        String token = (String) session.getAttribute(XSRF_TOKEN_SESSION_KEY);
        if (token == null) {
            // The token is the hex current time followed by the hex random long. For example, 255
            // ms and 16 give "ff" + "10" = "ff10". A negative random long prints as 16 hex digits.
            token = Long.toHexString(System.currentTimeMillis())
                    + Long.toHexString(XSRF_RANDOM.nextLong());
            session.setAttribute(XSRF_TOKEN_SESSION_KEY, token);
        }
        return token;
    }

    /**
     * Validate the XSRF token submitted with the form against the session token.
     */
    private boolean isValidXsrfToken(HttpServletRequest req, String submitted) {
        // A missing or empty token fails at once, without looking at the session.
        if (submitted == null || submitted.isEmpty()) {
            return false;
        }
        // Passing false avoids creating a fresh session here, since a new session could never hold
        // a matching token.
        final HttpSession session = req.getSession(false);
        if (session == null) {
            return false;
        }
        final String sessionToken = (String) session.getAttribute(XSRF_TOKEN_SESSION_KEY);
        // If the session has no token, equals against null returns false.
        return submitted.equals(sessionToken);
    }
}
