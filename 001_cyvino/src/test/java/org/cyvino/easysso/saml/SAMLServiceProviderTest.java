/*
 * Login responses are built with SamlTestSupport, changed in one field, signed or merely encoded,
 * and given to a real SAMLIdPLoginResponse. Its process() either yields auth data or throws
 * SAMLProcessorException. Request IDs, logout IDs and sessions live in one in-memory cache shared
 * by the built responses and the SAMLManager, so the check of a request ID is real. An entity made
 * per test lets each test switch one setting before it builds a processor. Configuration tests
 * pass settings JSON through SAMLStorage over a map-backed PluginSettings, and parse IdP metadata.
 */
package org.cyvino.easysso.saml;

import static org.cyvino.easysso.saml.SamlTestSupport.CONSUMER;
import static org.cyvino.easysso.saml.SamlTestSupport.IDP;
import static org.cyvino.easysso.saml.SamlTestSupport.attribute;
import static org.cyvino.easysso.saml.SamlTestSupport.build;
import static org.cyvino.easysso.saml.SamlTestSupport.encoded;
import static org.cyvino.easysso.saml.SamlTestSupport.signed;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_MOCKS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.atlassian.cache.CacheManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import jakarta.servlet.http.HttpServletRequest;

import java.io.StringReader;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.SessionIndex;
import org.cyvino.easysso.saml.actions.SAMLIdPLoginResponse;
import org.cyvino.easysso.saml.actions.SAMLIdPLogoutRequest;
import org.cyvino.easysso.saml.actions.SAMLSPLogoutRequest;

/**
 * The service provider's checks of identity-provider messages, the logout messages it builds, its
 * stored configuration and the SAML session lifetime.
 */
class SAMLServiceProviderTest {
    /**
     * Shared by response(), which records the request ID, and the manager the processors use, so
     * an answer to a recorded request passes the InResponseTo check.
     */
    private final SAMLCache cache = new SamlTestSupport.MemoryCache();
    /**
     * A new entity for each test, so flags a test sets, such as encryption or time skew, don't
     * leak into others.
     */
    private final SAMLEntity entity = SamlTestSupport.entity();
    private final HttpServletRequest request = mock(HttpServletRequest.class);

    private SAMLIdPLoginResponse loginResponse(String base64) throws Exception {
        // The processor gets both the Base64 text and the element parsed from it; the null
        // argument is a collaborator these tests don't provide.
        return new SAMLIdPLoginResponse(request, null, entity, SamlTestSupport.manager(cache), base64, SAMLUtilities.readElementFromBase64(base64));
    }

    /** A valid answer to the login request inResponseTo: user alice with mail, name and two groups. */
    private static Response response(String inResponseTo) {
        // The entity maps a full-name attribute "cn" that this response leaves out, so the full
        // name is built from givenName and sn, giving "Alice Liddell".
        return SamlTestSupport.response(CONSUMER, inResponseTo, "alice", "session-1", SamlTestSupport.SESSION_END, attribute("uid", "alice"),
                attribute("mail", "alice@example.com"), attribute("givenName", "Alice"), attribute("sn", "Liddell"), attribute("groups", "staff", "editors"));
    }

    private Response response() throws Exception {
        // Stores a new ID as a pending login request; the memory cache ignores the time to live of
        // 1000.
        return response(cache.generateIdAndStore(SAMLCache.CacheType.AUTH, 1000));
    }

    private void assertRefused(String base64) throws Exception {
        // Built outside assertThrows, so only process() may throw; a failure while parsing in the
        // constructor fails the test instead.
        SAMLIdPLoginResponse processor = loginResponse(base64);
        assertThrows(SAMLProcessorException.class, processor::process);
    }

    @Nested
    class LoginResponse {
        @Test
        void validSignedResponseYieldsUserAttributesAndSession() throws Exception {
            // Signed with the IdP key whose certificate the entity trusts.
            SAMLIdPLoginResponse processor = loginResponse(signed(response()));
            processor.process();
            SAMLAuthData data = processor.retrieveAuthData();
            assertEquals("alice", data.getUserId());
            assertEquals("alice@example.com", data.getEmail());
            assertEquals("Alice Liddell", data.getFullName());
            assertEquals(Set.of("staff", "editors"), data.getGroups());
            assertEquals("session-1", data.getSamlUserSessionData().getSessionIndex());
            assertEquals("alice", data.getSamlUserSessionData().getNameIDValue());
            // The session end comes from the AuthnStatement's SessionNotOnOrAfter, not from the
            // subject confirmation's five-minute limit.
            assertEquals(SamlTestSupport.SESSION_END, processor.getNotOnOrAfter());
        }

        @Test
        void encryptedAssertionIsDecryptedWithTheSpKey() throws Exception {
            entity.setSamlEncryptAssertions(true);
            Response response = response();
            Assertion assertion = response.getAssertions().get(0);
            // The plain assertion is taken out before its encrypted form is added, and the
            // response is signed only afterwards, so the signature covers the encrypted form.
            response.getAssertions().remove(assertion);
            response.getEncryptedAssertions().add(SamlTestSupport.encrypt(assertion));
            SAMLIdPLoginResponse processor = loginResponse(signed(response));
            processor.process();
            assertEquals("alice", processor.retrieveAuthData().getUserId());
        }

        @Test
        void wrongDestinationIsRefused() throws Exception {
            Response response = response();
            // Differs from the consumer URL only by a suffix, which is enough to refuse it.
            response.setDestination(CONSUMER + "/other");
            assertRefused(signed(response));
        }

        @Test
        void wrongIssuerIsRefused() throws Exception {
            Response response = response();
            // Changed before signing, so the signature is valid and only the issuer check can
            // refuse the response.
            response.getIssuer().setValue("https://other-idp.example.com");
            assertRefused(signed(response));
        }

        @Test
        void unsignedResponseIsRefused() throws Exception {
            // Same content, Base64-encoded without any signature.
            assertRefused(encoded(response()));
        }

        @Test
        void answerToUnknownRequestIsRefused() throws Exception {
            // This ID was never stored in the cache, so it answers no request the SP sent.
            assertRefused(signed(response("not-our-request")));
        }

        @Test
        void expiredAssertionIsRefusedUnlessWithinTheTimeSkew() throws Exception {
            Response response = response();
            // The subject confirmation expired 60 seconds ago.
            response.getAssertions().get(0).getSubject().getSubjectConfirmations().get(0)
                    .getSubjectConfirmationData().setNotOnOrAfter(Instant.now().minusSeconds(60));
            // The same signed text is used twice, so only the entity's skew differs between the
            // two runs.
            String base64 = signed(response);
            assertRefused(base64);
            // A skew of 120 seconds exceeds the 60 seconds since expiry, so the new processor
            // accepts the assertion.
            entity.setSamlTimeSkew(120);
            assertDoesNotThrow(loginResponse(base64)::process);
        }
    }

    @Nested
    class SingleLogout {
        @Test
        void logoutRequestCarriesTheSessionNameIdAndIndexAndIsSignedWhenConfigured() throws Exception {
            entity.setSamlSignSPLogoutRequest(true);
            SAMLSPLogoutRequest action = new SAMLSPLogoutRequest(request, null, entity, SamlTestSupport.manager(cache));
            // Session index, name ID format and name ID value, each of which the request must
            // carry.
            action.setSamlUserSessionData(new SAMLUserSessionData("session-1", NameID.EMAIL, "alice@example.com"));
            // The action's XML text is parsed back, so the checks look at the message as it is
            // sent.
            LogoutRequest sent = (LogoutRequest) XMLObjectSupport.unmarshallFromReader(
                    XMLObjectProviderRegistrySupport.getParserPool(), new StringReader(action.getActionContent()));
            assertEquals("alice@example.com", sent.getNameID().getValue());
            assertEquals(NameID.EMAIL, sent.getNameID().getFormat());
            assertEquals("session-1", sent.getSessionIndexes().get(0).getValue());
            assertTrue(sent.isSigned());
            // The request's ID is recorded as a pending logout in the shared cache.
            assertTrue(cache.contains(sent.getID(), SAMLCache.CacheType.LOGOUT));
        }

        @Test
        void unsignedIdpLogoutRequestIsRefusedWhenSignaturesAreRequired() throws Exception {
            entity.setSamlLogoutRequestSignature(true);
            // A minimal IdP logout request: ID, issue time, issuer and one session index, with no
            // name ID.
            LogoutRequest logoutRequest = build(LogoutRequest.DEFAULT_ELEMENT_NAME);
            logoutRequest.setID("logout-1");
            logoutRequest.setIssueInstant(Instant.now());
            logoutRequest.setIssuer(SamlTestSupport.issuer());
            SessionIndex sessionIndex = build(SessionIndex.DEFAULT_ELEMENT_NAME);
            sessionIndex.setValue("session-1");
            logoutRequest.getSessionIndexes().add(sessionIndex);
            // Encoded without a signature while the entity now requires one.
            String base64 = encoded(logoutRequest);
            SAMLIdPLogoutRequest processor = new SAMLIdPLogoutRequest(request, null, entity, SamlTestSupport.manager(cache), base64, SAMLUtilities.readElementFromBase64(base64));
            assertThrows(SAMLProcessorException.class, processor::process);
            // The refused request's session index isn't in the cache's session entries.
            assertFalse(cache.contains("session-1", SAMLCache.CacheType.SESSION));
        }
    }

    @Nested
    class Configuration {
        @Test
        void everyStoredSettingRoundTripsThroughTheStorageParser() throws Exception {
            // Starts from a new entity's default JSON, so every key the entity writes is covered.
            JSONObject idp = new JSONObject(new SAMLEntity().toJSON().toString());
            for (String key : idp.keySet()) {
                Object value = idp.get(key);
                // Each value is changed so a round trip that drops or resets it shows up: "false"
                // becomes "true", another string becomes key plus "-value" (samlEntityID turns
                // into "samlEntityID-value"), and other types stay.
                idp.put(key, "false".equals(value) ? "true" : value instanceof String ? key + "-value" : value);
            }
            // These must be valid binding names, so they replace the generic text that wouldn't
            // parse.
            idp.put("samlLoginBindingType", "REDIRECT");
            idp.put("samlLogoutBindingType", "DISABLED");
            for (String filter : List.of("samlIPFilter", "samlBlackListIPFilter", "samlEPIPFilter", "samlEPBlackListIPFilter")) {
                // A single address and a /16 range, in the comma-separated form the filters are
                // stored in.
                idp.put(filter, "10.0.0.1,10.1.0.0/16");
            }
            idp.put("samlTimeSkew", 42);
            // Certificates and keys must be real encoded values for parsing to succeed.
            idp.put("samlX509Cert", new JSONArray(List.of(SamlTestSupport.IDP_KEYS.getSPCertificateValue())));
            idp.put("samlSPCertificate", SamlTestSupport.SP_KEYS.getSPCertificateValue());
            idp.put("samlPrivateKey", SamlTestSupport.SP_KEYS.getPrivateKeyValue());
            // The storage reads the login-button flag from the top level, not from the IdP entry.
            String stored = new JSONObject().put("idps", new JSONArray().put(idp)).put("version", 3)
                    .put("samlDisplayButton", "true").toString();

            Map<String, Object> settings = new HashMap<>();
            PluginSettings pluginSettings = mock(PluginSettings.class);
            // put and get are backed by one map, so putIntoDatabase writes what
            // getSAMLDataFromDatabase then reads.
            when(pluginSettings.put(any(), any())).thenAnswer(i -> settings.put(i.getArgument(0), i.getArgument(1)));
            when(pluginSettings.get(any())).thenAnswer(i -> settings.get(i.getArgument(0)));
            PluginSettingsFactory factory = mock(PluginSettingsFactory.class);
            when(factory.createGlobalSettings()).thenReturn(pluginSettings);
            // RETURNS_MOCKS makes the cache manager hand out mock caches instead of null.
            SAMLStorage storage = new SAMLStorage(factory, mock(CacheManager.class, RETURNS_MOCKS), mock(I18nResolver.class));
            storage.putIntoDatabase(stored);

            SAMLEntity parsed = storage.getSAMLDataFromDatabase().getEntities().get(0);
            // Compared as maps, so the order of keys in the JSON text doesn't matter.
            assertEquals(idp.toMap(), new JSONObject(parsed.toJSON().toString()).toMap());
            // The stored key text parses back to the same private key.
            assertEquals(SamlTestSupport.SP_KEYS.getPrivateKey(), parsed.getPrivateKey());
            // The validator is built from the stored IdP certificate, so its public key equals
            // that certificate's key.
            assertEquals(SamlTestSupport.IDP_KEYS.getSPCertificate().getPublicKey(), parsed.getValidators().get(0).getPublicKey());
        }

        @Test
        void idpMetadataXmlIsReadAndMalformedXmlRefused() throws Exception {
            // Metadata with one signing key and one POST sign-on service; the certificate text is
            // checked only by containment.
            String xml = "<md:EntityDescriptor xmlns:md='urn:oasis:names:tc:SAML:2.0:metadata' entityID='" + IDP + "'>"
                    + "<md:IDPSSODescriptor protocolSupportEnumeration='urn:oasis:names:tc:SAML:2.0:protocol'>"
                    + "<md:KeyDescriptor use='signing'><ds:KeyInfo xmlns:ds='http://www.w3.org/2000/09/xmldsig#'>"
                    + "<ds:X509Data><ds:X509Certificate>MIIC</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
                    + "<md:SingleSignOnService Binding='urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST' Location='" + IDP + "/sso'/>"
                    + "</md:IDPSSODescriptor></md:EntityDescriptor>";
            JSONObject details = new JSONObject(IdPMetadataDetails.getIdPMetadataFromXML(xml).toJSON().toString());
            assertEquals(IDP, details.getString("samlEntityID"));
            assertEquals(IDP + "/sso", details.getString("samlPostBindingURL"));
            assertTrue(details.getJSONArray("certificate").getString(0).contains("MIIC"));
            // a key descriptor without a use serves signing too
            JSONObject bothUses = new JSONObject(IdPMetadataDetails.getIdPMetadataFromXML(xml.replace(" use='signing'", "")).toJSON().toString());
            assertTrue(bothUses.getJSONArray("certificate").getString(0).contains("MIIC"));
            // An unfinished start tag is not well-formed XML.
            assertThrows(SAMLParserException.class, () -> IdPMetadataDetails.getIdPMetadataFromXML("<md:EntityDescriptor"));
        }
    }

    @Test
    void keyStoragePassesARecordedKeyOnce() {
        // compare passes a recorded key once and then consumes it.
        SAMLKeyStorage keys = new SAMLKeyStorage();
        keys.add("id-1");
        assertFalse(keys.compare("id-2"), "unknown");
        assertTrue(keys.compare("id-1"));
        assertFalse(keys.compare("id-1"), "repeated");
    }
}
