package stubhost;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job "SAML login button": the host's login page shows the button when SAML is on in button mode
 * and the licence is valid, and hides it otherwise; the button's target starts the SAML login.
 */
class SamlButtonJobTest extends SamlJobTest {

    static final String BUTTON = "<a id=\"easysso-saml-login-button\" href=\"/confluence/plugins/servlet/easysso/dosaml\">Company login</a>";

    @Test
    void shownWhenSamlAllowsItAndTheLicenceIsValid() throws Exception {
        configure("samlDisplayButton", "true", "samlLoginButtonText", "Company login");
        assertFalse(get("/login.action").body().contains(BUTTON), "unpaid");
        assertEquals(303, rest("GET", "/saml/shoulddisplaysamlbutton", null).statusCode());
        paid(true);
        assertTrue(get("/login.action").body().contains(BUTTON));
        assertEquals(200, rest("GET", "/saml/shoulddisplaysamlbutton", null).statusCode());
        configure("samlDisplayButton", "false", "samlLoginButtonText", "Company login");
        assertFalse(get("/login.action").body().contains(BUTTON), "automatic login: no button");
    }

    @Test
    void buttonStartsTheLogin() throws Exception {
        paid(true);
        configure("samlDisplayButton", "true");
        assertTrue(location(get("/dashboard.action")).contains("/login.action"), "button mode: no automatic SAML login");
        Map<String, String> page = fields(get("/plugins/servlet/easysso/dosaml?samlRelay=/dashboard.action"));
        assertEquals(SSO + " /dashboard.action", page.get("action") + " " + page.get("RelayState"));
    }
}
