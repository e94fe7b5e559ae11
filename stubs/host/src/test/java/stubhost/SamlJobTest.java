package stubhost;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;

import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.cyvino.easysso.saml.SAMLEntity;
import org.cyvino.easysso.saml.SAMLStorage;
import org.cyvino.easysso.saml.SAMLUtilities;
import org.cyvino.easysso.saml.SAMLX509CertificateManager;
import org.junit.jupiter.api.AfterEach;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.AttributeValue;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.Signer;
import org.w3c.dom.Element;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Base of the SAML job tests. It plays the identity provider (its key pair and certificate, the
 * messages it sends, built and signed with OpenSAML), stores the IdP entry the tests need, and
 * reads the self-submitting page through which the plug-in sends its messages. After each test
 * SAML is off and the licence unpaid again.
 */
abstract class SamlJobTest extends JobTest {

    static final String IDP = "https://idp.test";
    static final String SSO = IDP + "/sso";
    static final String SLO = IDP + "/slo";
    static final String ACS = "/plugins/servlet/easysso/saml";
    /** Key pairs with self-signed certificates, made by the plug-in's own generator. */
    static final SAMLEntity IDP_KEYS = new SAMLEntity();
    static final SAMLEntity SP_KEYS = new SAMLEntity();

    static {
        try {
            InitializationService.initialize();
            SAMLX509CertificateManager.generateCertificate(IDP_KEYS, "idp");
            SAMLX509CertificateManager.generateCertificate(SP_KEYS, "sp");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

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
        return s.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /** A SAML message as the plug-in sent it (Base64, deflated or not). */
    @SuppressWarnings("unchecked")
    static <T extends XMLObject> T message(String encoded) throws Exception {
        Element element = SAMLUtilities.readElementFromBase64(encoded);
        return (T) XMLObjectProviderRegistrySupport.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
    }

    @SuppressWarnings("unchecked")
    static <T extends XMLObject> T build(QName name) {
        return (T) XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilder(name).buildObject(name);
    }

    static Issuer issuer() {
        Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(IDP);
        return issuer;
    }

    /**
     * The IdP's answer to a login request: the user uid (mail uid@idp.test, name "uid Tester"), in
     * the groups, in the IdP's session of this test until sessionEnd.
     */
    Response response(String inResponseTo, String uid, Instant sessionEnd, String... groups) {
        Instant now = Instant.now();
        String consumer = host.baseUrl() + ACS;
        Response response = build(Response.DEFAULT_ELEMENT_NAME);
        response.setID(SAMLUtilities.createID());
        response.setIssueInstant(now);
        response.setDestination(consumer);
        response.setInResponseTo(inResponseTo);
        response.setIssuer(issuer());
        Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
        assertion.setID(SAMLUtilities.createID());
        assertion.setIssueInstant(now);
        assertion.setIssuer(issuer());
        NameID nameID = build(NameID.DEFAULT_ELEMENT_NAME);
        nameID.setFormat(NameID.UNSPECIFIED);
        nameID.setValue(uid);
        SubjectConfirmationData data = build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
        data.setRecipient(consumer);
        data.setNotOnOrAfter(now.plusSeconds(300));
        SubjectConfirmation confirmation = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
        confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
        confirmation.setSubjectConfirmationData(data);
        Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
        subject.setNameID(nameID);
        subject.getSubjectConfirmations().add(confirmation);
        assertion.setSubject(subject);
        AuthnStatement authn = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
        authn.setAuthnInstant(now);
        authn.setSessionIndex(sessionIndex);
        authn.setSessionNotOnOrAfter(sessionEnd);
        assertion.getAuthnStatements().add(authn);
        AttributeStatement attributes = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
        attributes.getAttributes().add(attribute("uid", uid));
        attributes.getAttributes().add(attribute("mail", uid + "@idp.test"));
        attributes.getAttributes().add(attribute("cn", uid + " Tester"));
        attributes.getAttributes().add(attribute("groups", groups));
        assertion.getAttributeStatements().add(attributes);
        response.getAssertions().add(assertion);
        return response;
    }

    private static Attribute attribute(String name, String... values) {
        Attribute attribute = build(Attribute.DEFAULT_ELEMENT_NAME);
        attribute.setName(name);
        for (String value : values) {
            XSString xsValue = (XSString) XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilder(XSString.TYPE_NAME)
                    .buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
            xsValue.setValue(value);
            attribute.getAttributeValues().add(xsValue);
        }
        return attribute;
    }

    /** Signs the message with the IdP's key; the XML text as the IdP posts it (Base64 of it). */
    static String signedXml(SignableSAMLObject object) throws Exception {
        Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
        signature.setSigningCredential(new BasicX509Credential(IDP_KEYS.getSPCertificate(), IDP_KEYS.getPrivateKey()));
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        object.setSignature(signature);
        XMLObjectSupport.marshall(object);
        Signer.signObject(signature);
        return SAMLUtilities.marshall(object);
    }

    static String signed(SignableSAMLObject object) throws Exception {
        return SAMLUtilities.encodeBase64(signedXml(object));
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
