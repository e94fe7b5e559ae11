package stubhost;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.signature.support.SignatureValidator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job "SP-initiated SAML login": an anonymous request for a protected page answers with the page
 * that carries an AuthnRequest to the configured IdP, by the POST or the redirect binding, signed
 * when configured; ?stopsso turns SAML off for the session and ?runsso on again.
 */
class SamlLoginRequestJobTest extends SamlJobTest {

    @BeforeEach
    void licensed() {
        paid(true);
    }

    @Test
    void postBindingSignedInTheXml() throws Exception {
        configure("samlSignSPLoginRequest", "true");
        Map<String, String> page = fields(get("/dashboard.action"));
        assertEquals("POST " + SSO + " " + host.baseUrl() + "/dashboard.action", page.get("method") + " " + page.get("action") + " " + page.get("RelayState"));
        AuthnRequest request = message(page.get("SAMLRequest"));
        assertEquals(host.baseUrl() + ACS + " " + SSO, request.getAssertionConsumerServiceURL() + " " + request.getDestination());
        SignatureValidator.validate(request.getSignature(), new BasicX509Credential(SP_KEYS.getSPCertificate()));
    }

    @Test
    void redirectBindingSignedInTheQuery() throws Exception {
        configure("samlLoginBindingType", "REDIRECT", "samlRedirectBindingURL", SSO + "?tenant=a", "samlSignSPLoginRequest", "true");
        Map<String, String> page = fields(get("/dashboard.action"));
        assertEquals("GET " + SSO + "?tenant=a a", page.get("method") + " " + page.get("action") + " " + page.get("tenant"));
        assertNull(((AuthnRequest) message(page.get("SAMLRequest"))).getSignature());
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initVerify(SP_KEYS.getSPCertificate());
        signature.update(("SAMLRequest=" + encoded(page.get("SAMLRequest")) + "&RelayState=" + encoded(page.get("RelayState"))
                + "&SigAlg=" + encoded(page.get("SigAlg"))).getBytes(StandardCharsets.UTF_8));
        assertTrue(signature.verify(Base64.getDecoder().decode(page.get("Signature"))));
    }

    @Test
    void stopssoAndRunsso() throws Exception {
        configure();
        assertTrue(location(get("/dashboard.action?stopsso")).contains("/login.action"));
        assertTrue(location(get("/dashboard.action")).contains("/login.action"), "SAML stays off for the session");
        assertEquals("POST", fields(get("/dashboard.action?runsso")).get("method"));
    }

    private static String encoded(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
