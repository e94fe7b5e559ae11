package stubhost;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job "settings": an admin's settings round-trip through the REST resources; bad input is refused with its message. */
class SettingsJobTest extends JobTest {

    @BeforeEach
    void logInAsAdmin() throws Exception {
        login("admin", "admin");
    }

    @Test
    void ipFilter() throws Exception {
        assertEquals(200, rest("PUT", "/ipFilter", "{\"ipFilterRegexWhiteList\":\"10\\\\.0\\\\..*\",\"ipFilterRangeWhiteList\":\"192.168.0.0/24\","
                + "\"ipFilterRegexBlackList\":\"\",\"ipFilterRangeBlackList\":\"10.0.0.1-10.0.0.9\",\"ipCacheRefreshPeriod\":\"7 days\"}").statusCode());
        String stored = rest("GET", "/ipFilter", null).body();
        assertTrue(stored.contains("\"ipFilterRangeWhiteList\":\"192.168.0.0/24\"") && stored.contains("10.0.0.1-10.0.0.9")
                && stored.contains("\"ipCacheRefreshPeriod\":\"7\""), stored);

        HttpResponse<String> badRange = rest("PUT", "/ipFilter", "{\"ipFilterRangeWhiteList\":\"10.0.0.300\"}");
        assertEquals(400, badRange.statusCode());
        assertTrue(badRange.body().contains("10.0.0.300"), badRange.body());
        HttpResponse<String> badRegex = rest("PUT", "/ipFilter", "{\"ipFilterRegexBlackList\":\"10.(\"}");
        assertEquals(400, badRegex.statusCode());
        assertTrue(badRegex.body().contains("10.("), badRegex.body());
        assertTrue(rest("GET", "/ipFilter", null).body().contains("192.168.0.0/24"), "refused input stored nothing");
        assertEquals(200, rest("PUT", "/ipFilter", "{\"ipFilterRangeWhiteList\":\"192.168.0.0/24\",\"ipCacheRefreshPeriod\":\"99999999999\"}").statusCode());
        assertTrue(rest("GET", "/ipFilter", null).body().contains("\"ipCacheRefreshPeriod\":\"7\""), "a period past the int range keeps the old one");
    }

    @Test
    void userAgentFilter() throws Exception {
        assertEquals(200, rest("PUT", "/userAgent", "{\"userAgentRules\":\"COMPUTER,WINDOWS,,WEB_BROWSER,CHROME,\","
                + "\"userAgentRegexs\":\".*curl.*\",\"userAgentExcludedRules\":\",,,ROBOT,BOT,\"}").statusCode());
        String stored = rest("GET", "/userAgent", null).body();
        assertTrue(stored.contains("COMPUTER,WINDOWS,,WEB_BROWSER,CHROME,") && stored.contains(".*curl.*"), stored);

        HttpResponse<String> badRule = rest("PUT", "/userAgent", "{\"userAgentRules\":\"TOASTER,,,,,\"}");
        assertEquals(400, badRule.statusCode());
        assertTrue(badRule.body().contains("TOASTER"), badRule.body());

        String parsed = get("/rest/easysso/1.0/userAgent/parseUserAgent?userAgentString="
                + "Mozilla%2F5.0+%28Windows+NT+10.0%3B+Win64%3B+x64%29+AppleWebKit%2F537.36+%28KHTML%2C+like+Gecko%29+Chrome%2F120.0+Safari%2F537.36").body();
        assertTrue(parsed.startsWith("COMPUTER,WINDOWS"), parsed);
    }

    @Test
    void advancedSwitchesAndPublicCookieValue() throws Exception {
        assertEquals(200, rest("PUT", "/advancedFilter", "{\"cookieEnabled\":true,\"allowRestCollector\":true}").statusCode());
        String stored = rest("GET", "/advancedFilter", null).body();
        assertTrue(stored.contains("\"cookieEnabled\":true") && stored.contains("\"allowRestCollector\":true"), stored);

        get("/logout.action");
        HttpResponse<String> cookie = rest("GET", "/advancedFilter/cookieValue", null);
        assertEquals(200, cookie.statusCode(), "public to anonymous users");
        assertTrue(cookie.body().contains("\"userCookieFilteringEnabled\":true") && cookie.body().matches(".*\"userCookieFilterValue\":\"[^\"]+\".*"),
                cookie.body());
    }

    @Test
    void customHeaderRules() throws Exception {
        String rules = "[{\"type\":\"ATTRIBUTE\",\"name\":\"remote_user\",\"getUsername\":true,\"disableNTLM\":true,\"ipFilter\":\"10.0.0.0/8\"}]";
        assertEquals(200, rest("PUT", "/headers", rules).statusCode());
        assertEquals(rules, rest("GET", "/headers", null).body());
    }

    @Test
    void x509Settings() throws Exception {
        String settings = "{\"x509Enabled\":true,\"x509HeaderName\":\"SSL_CLIENT_CERT\",\"x509UserIdentityField\":\"CN\"}";
        assertEquals(200, rest("PUT", "/x509", settings).statusCode());
        assertEquals(settings, rest("GET", "/x509", null).body());
        assertEquals(500, rest("PUT", "/x509", "{not json").statusCode());
        assertEquals(settings, rest("GET", "/x509", null).body(), "unreadable settings stored nothing");
    }
}
