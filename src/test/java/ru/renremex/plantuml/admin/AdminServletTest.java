/*
 * Tests the plug-in's admin settings page through a fresh PluginHost per test, so the settings map
 * and the client's session cookie start empty each time. Most tests first read the page as "admin"
 * to pick the XSRF token out of the form, post the form back with that token, and then check the
 * status, the redirect and the value left in host.settings under AdminServlet.SETTINGS_KEY. The
 * token only works after a GET has opened a session, whose cookie the host's client then sends
 * with each later request.
 */
package ru.renremex.plantuml.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.renremex.plantuml.PluginHost;

public class AdminServletTest {

    private static final String PAGE = "/plugins/servlet/plantuml/admin";
    private static final String FORM = "application/x-www-form-urlencoded";
    private static final String LOOPBACK_URL = "http://127.0.0.1:8081/plantuml";

    private PluginHost host;

    /**
     * A new host per test keeps one test's stored URL or session from reaching the next.
     */
    @Before
    public void startHost() throws Exception {
        host = new PluginHost();
    }

    @After
    public void stopHost() throws Exception {
        host.stop();
    }

    private HttpResponse<String> view(final String query) throws Exception {
        return host.send("admin", "GET", PAGE + query, null, null);
    }

    private String token() throws Exception {
        // Reads the page as admin and takes the hex value of the hidden xsrfToken field; the
        // assertTrue fails the test when the page carries no such field.
        final Matcher matcher = Pattern.compile("name=\"xsrfToken\" value=\"([0-9a-f]+)\"").matcher(view("").body());
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    /**
     * The form argument is either a prefix such as "xsrfToken=abc&" or "" to leave the token out;
     * the URL is URL-encoded, so padding spaces reach the servlet as "+".
     */
    private HttpResponse<String> save(final String form, final String url) throws Exception {
        return host.send("admin", "POST", PAGE, FORM,
                form + "plantumlServerUrl=" + URLEncoder.encode(url, StandardCharsets.UTF_8));
    }

    @Test
    public void adminSeesFormWithDefaultUrlAndToken() throws Exception {
        final HttpResponse<String> page = view("");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("value=\"" + AdminServlet.DEFAULT_SERVER_URL + "\""));
        assertFalse(page.body().contains("saved"));
        // Two GETs in one session must show the same token, so the token is kept per session
        // rather than made anew for each view.
        assertEquals(token(), token());
    }

    @Test
    public void savedUrlIsStoredTrimmedAndShown() throws Exception {
        // The spaces on both sides of the URL must be gone from the value stored at the check
        // below.
        final HttpResponse<String> saved = save("xsrfToken=" + token() + "&", " " + LOOPBACK_URL + " ");
        assertEquals(302, saved.statusCode());
        // A successful save answers with a redirect back to the page carrying saved=true rather
        // than rendering the page itself.
        assertTrue(saved.headers().firstValue("Location").get().endsWith(PAGE + "?saved=true"));
        assertEquals(LOOPBACK_URL, host.settings.get(AdminServlet.SETTINGS_KEY));
        final String page = view("?saved=true").body();
        assertTrue(page.contains("Settings saved."));
        assertTrue(page.contains("value=\"" + LOOPBACK_URL + "\""));
    }

    @Test
    public void anonymousIsSentToLoginAndOtherUsersAreRefused() throws Exception {
        for (final String method : new String[] {"GET", "POST"}) {
            // GET and POST are both checked: an anonymous caller is redirected to login with the
            // page path URL-encoded as next, and "bob", who is not in the host's admin set, gets
            // 403.
            final HttpResponse<String> anonymous = host.send(null, method, PAGE, FORM, "plantumlServerUrl=x");
            assertEquals(302, anonymous.statusCode());
            assertTrue(anonymous.headers().firstValue("Location").get()
                    .endsWith("/login?next=" + URLEncoder.encode(PAGE, StandardCharsets.UTF_8)));
            assertEquals(403, host.send("bob", method, PAGE, FORM, "plantumlServerUrl=x").statusCode());
        }
        // An empty map shows that none of the refused POSTs stored anything.
        assertTrue(host.settings.isEmpty());
    }

    @Test
    public void missingOrWrongTokenIsRefusedAndSettingUnchanged() throws Exception {
        // Before any GET there is no session at all.
        assertEquals(403, save("xsrfToken=" + "0".repeat(27) + "&", LOOPBACK_URL).statusCode());
        // Once a session exists, a missing field, an empty value and the real token with one extra
        // character are each refused.
        final String token = token();
        assertEquals(403, save("", LOOPBACK_URL).statusCode());
        assertEquals(403, save("xsrfToken=&", LOOPBACK_URL).statusCode());
        assertEquals(403, save("xsrfToken=" + token + "0&", LOOPBACK_URL).statusCode());
        assertTrue(host.settings.isEmpty());
    }

    @Test
    public void blankUrlKeepsEarlierValue() throws Exception {
        final String token = token();
        save("xsrfToken=" + token + "&", LOOPBACK_URL);
        // A blank URL and a form with no plantumlServerUrl field both still count as a save (302),
        // yet the stored value stays the earlier one.
        assertEquals(302, save("xsrfToken=" + token + "&", "  ").statusCode());
        assertEquals(302, host.send("admin", "POST", PAGE, FORM, "xsrfToken=" + token).statusCode());
        assertEquals(LOOPBACK_URL, host.settings.get(AdminServlet.SETTINGS_KEY));
    }
}
