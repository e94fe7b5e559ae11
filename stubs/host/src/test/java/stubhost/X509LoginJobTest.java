package stubhost;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Job "X.509 login": the proxy's header carries the client certificate. One issued by a CA the JVM
 * trusts logs in the user its subject names (by username or by email); an expired or untrusted one
 * is refused (403) where the settings require it, one naming nobody passes on unauthenticated, and
 * unpaid nobody is logged in. The plug-in trusts what the JVM's default trust store trusts, so each
 * test points javax.net.ssl.trustStore at a store holding only the test's CA, and clears it after.
 */
class X509LoginJobTest extends JobTest {

    static final String CA = "CN=EasySSO Test CA";
    static final KeyPair CA_KEYS = keys();
    static final KeyPair USER_KEYS = keys();
    static final long DAY = 86_400_000L;
    static final String SETTINGS = "{\"x509Enabled\":true,\"x509HeaderName\":\"X-Client-Cert\",\"x509UserIdentityField\":\"%s\","
            + "\"x509UserIdentityType\":\"%s\",\"x509ActionForMulitpleUsers\":\"reject\",\"x509RequireValid\":%s,\"x509RequireTrusted\":%<s}";

    @BeforeEach
    void trustTheTestCa() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("ca", certificate(CA, CA_KEYS, CA, CA_KEYS, 0));
        File file = File.createTempFile("trust", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        login("admin", "admin");
    }

    @AfterEach
    void restore() throws Exception {
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        rest("PUT", "/x509", "{\"x509Enabled\":false}");
        rest("PUT", "/headers", "[]");
        paid(false);
    }

    @Test
    void trustedCertificateLogsInTheUserItNames() throws Exception {
        paid(true);
        rest("PUT", "/x509", String.format(SETTINGS, "CN", "username", true));
        assertEquals("admin", whoIsLoggedIn("X-Client-Cert", pem(certificate("CN=admin", USER_KEYS, CA, CA_KEYS, 0))));
        rest("PUT", "/x509", String.format(SETTINGS, "EMAILADDRESS", "email", true));
        assertEquals("user", whoIsLoggedIn("X-Client-Cert", pem(certificate("CN=Plain User,E=user@example.com", USER_KEYS, CA, CA_KEYS, 0))));
    }

    @Test
    void certificateIsRefusedAsTheSettingsSay() throws Exception {
        paid(true);
        String expired = pem(certificate("CN=admin", USER_KEYS, CA, CA_KEYS, -10));
        rest("PUT", "/x509", String.format(SETTINGS, "CN", "username", true));
        assertEquals("403", whoIsLoggedIn("X-Client-Cert", expired));
        // same issuer name, signed with another key: not trusted
        assertEquals("403", whoIsLoggedIn("X-Client-Cert", pem(certificate("CN=admin", USER_KEYS, CA, keys(), 0))));
        assertEquals("302", whoIsLoggedIn("X-Client-Cert", pem(certificate("CN=nobody", USER_KEYS, CA, CA_KEYS, 0))));
        rest("PUT", "/x509", String.format(SETTINGS, "CN", "username", false));
        assertEquals("302", whoIsLoggedIn("X-Client-Cert", expired));
    }

    @Test
    void unpaidTheCertificateLogsNobodyIn() throws Exception {
        rest("PUT", "/x509", String.format(SETTINGS, "CN", "username", true));
        assertEquals("302", whoIsLoggedIn("X-Client-Cert", pem(certificate("CN=admin", USER_KEYS, CA, CA_KEYS, 0))));
    }

    /**
     * Job "header login", request attribute: a rule of type ATTRIBUTE takes the username from the
     * attribute an earlier filter set, here the X.509 filter's. On a REST request, where the X.509
     * login itself does not log in, only the rule does.
     */
    @Test
    void attributeRuleTakesTheUsernameAnEarlierFilterSet() throws Exception {
        paid(true);
        rest("PUT", "/x509", String.format(SETTINGS, "CN", "username", true));
        String cert = pem(certificate("CN=admin", USER_KEYS, CA, CA_KEYS, 0));
        assertEquals(401, restAsNewBrowser(cert).statusCode());
        rest("PUT", "/headers", "[{\"type\":\"ATTRIBUTE\",\"name\":\"org.cyvino.x509.username\",\"getUsername\":true,\"disableNTLM\":false,\"ipFilter\":\"\"}]");
        assertEquals(200, restAsNewBrowser(cert).statusCode());
    }

    private HttpResponse<String> restAsNewBrowser(String cert) throws Exception {
        return HttpClient.newHttpClient().send(request("/rest/easysso/1.0/x509").header("X-Client-Cert", cert).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static KeyPair keys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A certificate of the subject signed by the issuer's key, valid for a day from daysFromNow (a CA when self-issued). */
    private static X509Certificate certificate(String subject, KeyPair subjectKeys, String issuer, KeyPair issuerKeys, int daysFromNow) throws Exception {
        long start = System.currentTimeMillis() + daysFromNow * DAY - DAY / 2;
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(System.nanoTime()),
                new Date(start), new Date(start + DAY), new X500Name(subject), subjectKeys.getPublic());
        if (subject.equals(issuer)) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
    }

    /** The certificate as a proxy puts it in a header: PEM on one line. */
    private static String pem(X509Certificate certificate) throws Exception {
        return "-----BEGIN CERTIFICATE-----" + Base64.getEncoder().encodeToString(certificate.getEncoded()) + "-----END CERTIFICATE-----";
    }
}
