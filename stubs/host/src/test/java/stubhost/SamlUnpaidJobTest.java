package stubhost;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job "SAML unpaid": with SAML configured but no licence, no SAML login starts (the licence gate holds). */
class SamlUnpaidJobTest extends SamlJobTest {

    @Test
    void samlLoginIsNotStarted() throws Exception {
        configure();
        assertTrue(location(get("/dashboard.action")).contains("/login.action"));
        configure("samlDisplayButton", "true");
        assertEquals(host.baseUrl() + "/dashboard.action", location(get("/plugins/servlet/easysso/dosaml?samlRelay=/dashboard.action")),
                "the button's target passes the request on");
    }
}
