package stubhost;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;

import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyvino.easysso.saml.SAMLEntity;
import org.cyvino.easysso.saml.SAMLStorage;
import org.cyvino.easysso.saml.SAMLUtilities;
import org.cyvino.easysso.saml.SamlTestSupport;
import org.junit.jupiter.api.AfterEach;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Response;
import org.w3c.dom.Element;

import static org.cyvino.easysso.saml.SamlTestSupport.attribute;
import static org.cyvino.easysso.saml.SamlTestSupport.signed;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Base of the SAML job tests. It plays the identity provider with the SAML unit tests' support
 * (SamlTestSupport, from the plug-in's test jar: the key pairs, the messages built and signed with
 * OpenSAML), stores the IdP entry the tests need, and reads the self-submitting page through which
 * the plug-in sends its messages. After each test SAML is off and the licence unpaid again.
 */
abstract class SamlJobTest extends JobTest {

    static final String IDP = SamlTestSupport.IDP;
    static final String SSO = IDP + "/sso";
    static final String SLO = IDP + "/slo";
    static final String ACS = "/plugins/servlet/easysso/saml";
    static final SAMLEntity IDP_KEYS = SamlTestSupport.IDP_KEYS;
    static final SAMLEntity SP_KEYS = SamlTestSupport.SP_KEYS;

    /** The IdP's session of this test (a logout at the IdP ends it for good). */
    final String sessionIndex = SAMLUtilities.createID();

    @AfterEach
    void samlOffAndUnpaid() throws Exception {
        configure("samlAllow", "false");
        paid(false);
    }

    /**
     * Stores the IdP entry: SAML on for every address, POST bindings to SSO and SLO, the IdP's
     * certificate trusted, the SP's key pair, six distinct attribute names; then the given
     * key/value pairs (samlDisplayButton beside the entry, where the storage reads it).
     */
    static void configure(String... pairs) throws Exception {
        JSONObject idp = new JSONObject().put("samlAllow", "true").put("samlEntityID", IDP)
                .put("samlPostBindingURL", SSO).put("samlRedirectBindingURL", SSO).put("samlLogoutPostURL", SLO).put("samlLogoutRedirectURL", SLO)
                .put("samlX509Cert", new JSONArray().put(IDP_KEYS.getSPCertificateValue()))
                .put("samlSPCertificate", SP_KEYS.getSPCertificateValue()).put("samlPrivateKey", SP_KEYS.getPrivateKeyValue())
                .put("samlUIDAttribute", "uid").put("samlEmailAttribute", "mail").put("samlFullNameAttribute", "cn")
                .put("samlFirstNameAttribute", "givenName").put("samlLastNameAttribute", "sn").put("samlGroupsAttribute", "groups");
        JSONObject data = new JSONObject().put("idps", new JSONArray().put(idp)).put("version", 3);
        for (int i = 0; i < pairs.length; i += 2) {
            (pairs[i].equals("samlDisplayButton") ? data : idp).put(pairs[i], pairs[i + 1]);
        }
        host.context().getBean(SAMLStorage.class).putIntoDatabase(data.toString());
    }

    /** The hidden fields of the plug-in's message page (and its form's method and action). */
    static Map<String, String> fields(HttpResponse<String> page) {
        assertEquals(200, page.statusCode(), page.body());
        Map<String, String> fields = new HashMap<>();
        Matcher m = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page.body());
        while (m.find()) {
            fields.put(m.group(1), unescape(m.group(2)));
        }
        m = Pattern.compile("<form method=\"(\\w+)\" action=\"([^\"]*)\"").matcher(page.body());
        if (m.find()) {
            fields.put("method", m.group(1));
            fields.put("action", unescape(m.group(2)));
        }
        return fields;
    }

    private static String unescape(String s) {
        return s.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /** A SAML message as the plug-in sent it (Base64, deflated or not). */
    @SuppressWarnings("unchecked")
    static <T extends XMLObject> T message(String encoded) throws Exception {
        Element element = SAMLUtilities.readElementFromBase64(encoded);
        return (T) XMLObjectProviderRegistrySupport.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
    }

    /**
     * The IdP's answer to a login request: the user uid (mail uid@idp.test, name "uid Tester"), in
     * the groups, in the IdP's session of this test until sessionEnd.
     */
    Response response(String inResponseTo, String uid, Instant sessionEnd, String... groups) {
        return SamlTestSupport.response(host.baseUrl() + ACS, inResponseTo, uid, sessionIndex, sessionEnd, attribute("uid", uid),
                attribute("mail", uid + "@idp.test"), attribute("cn", uid + " Tester"), attribute("groups", groups));
    }

    /**
     * SP-initiated login of uid through the IdP: an anonymous request for the page gets the login
     * request page, and the IdP's signed answer is posted back with the RelayState. The answer of
     * the assertion consumer (a redirect).
     */
    HttpResponse<String> logInThroughIdp(String page, String uid, Instant sessionEnd, String... groups) throws Exception {
        Map<String, String> fields = fields(get(page));
        AuthnRequest request = message(fields.get("SAMLRequest"));
        return postForm(ACS, Map.of("SAMLResponse", signed(response(request.getID(), uid, sessionEnd, groups)), "RelayState", fields.get("RelayState")));
    }
}
