package stubhost;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job "unpaid gate": with no licence, neither a trusted header, nor a client certificate header,
 * nor a SAML response logs anyone in; the protected page ends on the login page.
 */
class UnpaidGateJobTest extends JobTest {

    @BeforeEach
    void configureLoginMethods() throws Exception {
        login("admin", "admin");
        assertEquals(200, rest("PUT", "/headers",
                "[{\"type\":\"HEADER\",\"name\":\"X-Remote-User\",\"getUsername\":true,\"disableNTLM\":false,\"ipFilter\":\"\"}]").statusCode());
        assertEquals(200, rest("PUT", "/x509", "{\"x509Enabled\":true,\"x509HeaderName\":\"X-Client-Cert\"}").statusCode());
        get("/logout.action");
    }

    @Test
    void customHeaderDoesNotLogIn() throws Exception {
        assertOnLoginPage(get("/dashboard.action", "X-Remote-User", "admin"));
    }

    @Test
    void clientCertificateHeaderDoesNotLogIn() throws Exception {
        assertOnLoginPage(get("/dashboard.action", "X-Client-Cert", "-----BEGIN CERTIFICATE-----MIIB-----END CERTIFICATE-----"));
    }

    @Test
    void samlResponseDoesNotLogIn() throws Exception {
        assertOnLoginPage(postForm("/dashboard.action", Map.of("SAMLResponse", "PHNhbWxwOlJlc3BvbnNlLz4=")));
    }

    private void assertOnLoginPage(HttpResponse<String> response) throws Exception {
        assertEquals(302, response.statusCode());
        assertTrue(location(response).contains("/login.action"), location(response));
        assertEquals(302, get("/dashboard.action").statusCode(), "no session was logged in");
    }
}
