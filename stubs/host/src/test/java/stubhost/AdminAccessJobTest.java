package stubhost;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job "admin access": admins reach the console and the admin REST resources; others do not. */
class AdminAccessJobTest extends JobTest {

    static final String ADMIN = "/plugins/servlet/easysso/admin";

    @Test
    void anonymousUserIsSentToTheLoginPage() throws Exception {
        HttpResponse<String> page = get(ADMIN);
        assertEquals(302, page.statusCode());
        assertTrue(location(page).contains("/login.action"), location(page));
        assertEquals(401, rest("GET", "/ipFilter", null).statusCode());
    }

    @Test
    void plainUserIsRefused() throws Exception {
        login("user", "user");
        assertTrue(location(get(ADMIN)).contains("/login.action"));
        assertEquals(401, rest("GET", "/ipFilter", null).statusCode());
    }

    @Test
    void adminReachesTheConsole() throws Exception {
        login("admin", "admin");
        assertEquals(200, get(ADMIN).statusCode());
        HttpResponse<String> settings = rest("GET", "/ipFilter", null);
        assertEquals(200, settings.statusCode());
        assertTrue(settings.body().contains("ipFilterRangeWhiteList"), settings.body());
    }
}
