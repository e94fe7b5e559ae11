package stubhost;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job "admin console": each section, the getting-started and the troubleshooting page render for an
 * admin with the current state and licence and with their texts; users get the opt-out page.
 */
class AdminScreensJobTest extends JobTest {

    static final String SERVLET = "/plugins/servlet/easysso";

    @Test
    void consoleShowsTheCurrentStateAndLicence() throws Exception {
        login("admin", "admin");
        assertTrue(page("/admin").contains("<strong id=\"state\">NOTHING</strong>"));
        for (String section : new String[] {"/admin/advanced", "/admin/x509", "/admin/headers", "/getstarted", "/troubleshooting"}) {
            assertTrue(page(section).contains("<span id=\"easysso-licence\">Unlicensed</span>"), section);
        }
        assertTrue(page("/admin/advanced").contains("Not available: Windows login is not fully configured"));
        try {
            paid(true);
            String start = page("/admin");
            assertTrue(start.contains("<strong id=\"state\">CYVINO</strong>") && start.contains("<span id=\"easysso-licence\">Commercial</span>"), start);
        } finally {
            paid(false);
        }
    }

    @Test
    void usersGetTheOptOutPage() throws Exception {
        assertTrue(page("/optout").contains("id=\"login\""), "anonymous: with the login link");
        login("user", "user");
        String page = page("/optout");
        assertTrue(page.contains("id=\"optout\"") && !page.contains("id=\"login\""), page);
    }

    /** The page under the plug-in's servlet path; it renders, and with its texts (no i18n key shows). */
    private String page(String path) throws Exception {
        HttpResponse<String> page = get(SERVLET + path);
        assertEquals(200, page.statusCode(), path);
        assertFalse(page.body().matches("(?s).*\\beasysso\\.[a-zA-Z]+\\.[a-zA-Z].*"), path + ": " + page.body());
        return page.body();
    }
}
