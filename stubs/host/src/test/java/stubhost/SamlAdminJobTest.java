package stubhost;

import com.atlassian.json.jsonorg.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.cyvino.easysso.saml.SAMLStorage;
import org.cyvino.easysso.saml.SAMLUtilities;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job "SAML administration": the configuration saved and read through the REST resource (the
 * private key never leaves), the IdP metadata read three ways, the SP key generated, the SP
 * certificate upload with its gates, and the enable/disable endpoints with their address check.
 */
class SamlAdminJobTest extends SamlJobTest {

    static final String METADATA = "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\""
            + " entityID=\"" + IDP + "\"><md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
            + "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo><ds:X509Data><ds:X509Certificate>" + SAMLUtilities.removePEMHeaders(IDP_KEYS.getSPCertificateValue())
            + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
            + "<md:SingleLogoutService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\" Location=\"" + SLO + "\"/>"
            + "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"" + SSO + "\"/>"
            + "</md:IDPSSODescriptor></md:EntityDescriptor>";
    static final String UPLOAD = "/plugins/servlet/easysso/saml/uploadspsigningcertificate";

    @Test
    void configurationAndSpKeys() throws Exception {
        login("admin", "admin");
        String certificate = new JSONObject(rest("PUT", "/saml/certificate/generate", "{}").body()).getString("samlSPCertificate");
        String settings = "{\"idps\":[{\"samlAllow\":\"false\",\"samlEntityID\":\"" + IDP + "\",\"samlPrivateKey\":\"forged\"}],\"version\":3}";
        assertEquals("{}", rest("PUT", "/saml", new JSONObject().put("properties", settings).toString()).body());
        JSONObject idp = new JSONObject(new JSONObject(rest("GET", "/saml", null).body()).getString("properties")).getJSONArray("idps").getJSONObject(0);
        assertEquals(IDP + " " + certificate, idp.getString("samlEntityID") + " " + idp.getString("samlSPCertificate"));
        assertFalse(idp.has("samlPrivateKey"));
        assertNotNull(host.context().getBean(SAMLStorage.class).getSAMLEntity().getPrivateKey(), "the generated key was kept, not the one sent");
    }

    @Test
    void metadataByUrlFileAndText() throws Exception {
        login("admin", "admin");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/metadata", exchange -> {
            byte[] body = METADATA.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/metadata";
            assertRead(send(request("/rest/easysso/1.0/saml/certificate/loadremote?metadataUrl=" + URLEncoder.encode(url, StandardCharsets.UTF_8))
                    .POST(HttpRequest.BodyPublishers.noBody())));
        } finally {
            server.stop(0);
        }
        String file = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"idp.xml\"\r\nContent-Type: text/xml\r\n\r\n" + METADATA + "\r\n--b--\r\n";
        assertRead(send(request("/rest/easysso/1.0/saml/certificate/upload").header("Content-Type", "multipart/form-data; boundary=b")
                .header("X-Atlassian-Token", "no-check").POST(HttpRequest.BodyPublishers.ofString(file))));
        assertRead(postForm("/rest/easysso/1.0/saml/certificate", Map.of("xmlData", METADATA)));
    }

    private static void assertRead(HttpResponse<String> answer) {
        JSONObject details = new JSONObject(answer.body());
        assertEquals(IDP + " " + SSO + " " + SLO, details.getString("samlEntityID") + " " + details.getString("samlRedirectBindingURL")
                + " " + details.getString("samlLogoutPostURL"));
        assertTrue(details.getJSONArray("certificate").toString().contains(SAMLUtilities.removePEMHeaders(IDP_KEYS.getSPCertificateValue()).substring(0, 40)));
    }

    @Test
    void spCertificateUploadGates() throws Exception {
        String keys = new JSONObject().put("samlSPCertificate", SP_KEYS.getSPCertificateValue()).put("samlPrivateKey", SP_KEYS.getPrivateKeyValue()).toString();
        configure("samlEnableEndpoints", "false");
        assertEquals(403, upload(keys, true).statusCode(), "endpoints off");
        configure("samlEnableEndpoints", "true", "samlSPCertificate", "", "samlPrivateKey", "");
        assertEquals(401, upload(keys, true).statusCode(), "anonymous");
        login("admin", "admin");
        assertEquals(412, upload(keys, false).statusCode(), "no XSRF token");
        assertEquals("Upload completed", upload(keys, true).body());
        assertEquals(SP_KEYS.getSPCertificateValue(), host.context().getBean(SAMLStorage.class).getSAMLEntity().getSPCertificateValue());
    }

    private HttpResponse<String> upload(String keys, boolean noCheck) throws Exception {
        HttpRequest.Builder post = request(UPLOAD).header("Content-Type", JSON).POST(HttpRequest.BodyPublishers.ofString(keys));
        return send(noCheck ? post.header("X-Atlassian-Token", "no-check") : post);
    }

    @Test
    void enableAndDisableFromAnAllowedAddressOnly() throws Exception {
        configure("samlEnableEndpoints", "true", "samlAllow", "false");
        assertEquals("true", get("/plugins/servlet/easysso/saml/enable").body());
        assertEquals("false", get("/plugins/servlet/easysso/saml/disable").body());
        configure("samlEnableEndpoints", "true", "samlAllow", "false", "samlEPIPFilter", "10.0.0.0/8");
        assertEquals(403, get("/plugins/servlet/easysso/saml/enable").statusCode());
        assertFalse(host.context().getBean(SAMLStorage.class).getSAMLEntity().isSamlAllow());
    }
}
