/*
 * Holds static helpers and fixed values that the SAML tests share. A static block sets OpenSAML up
 * and generates both key pairs once per class load, so every test signs with the same IdP key and
 * decrypts with the same SP key. entity() trusts the IdP certificate and holds the SP pair, and
 * manager() gives a SAMLManager over a supplied cache with the base URL that CONSUMER is built
 * from. response() builds an unsigned login answer; the encrypt, sign and encode helpers then make
 * the forms the IdP sends, and MemoryCache keeps request and session IDs in a set.
 */
package org.cyvino.easysso.saml;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import jakarta.servlet.ServletRequest;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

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
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.EncryptedAssertion;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml.saml2.encryption.Encrypter;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.encryption.support.DataEncryptionParameters;
import org.opensaml.xmlsec.encryption.support.EncryptionConstants;
import org.opensaml.xmlsec.encryption.support.KeyEncryptionParameters;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.Signer;
import org.cyvino.easysso.saml.actions.SAMLManager;

/**
 * Shared pieces of the SAML tests (also of the SAML job tests in stubs/host, through this module's
 * test jar): an IdP and an SP key pair, an entity trusting that IdP, an in-memory SAMLCache, and a
 * builder of IdP login responses that the tests change, sign and encode.
 */
public final class SamlTestSupport {
    /**
     * The base URL that manager() stubs; CONSUMER is built from it, so responses sent to CONSUMER
     * match the SP's own address.
     */
    public static final String BASE_URL = "https://wiki.example.com";
    public static final String CONSUMER = BASE_URL + "/plugins/servlet/easysso/saml";
    public static final String IDP = "https://idp.example.com";
    /** Key pairs with self-signed certificates, made by the plug-in's own generator. */
    public static final SAMLEntity IDP_KEYS = new SAMLEntity();
    public static final SAMLEntity SP_KEYS = new SAMLEntity();
    /**
     * Fixed once when the class loads, an hour ahead and cut to whole seconds, so every test
     * compares against one value.
     */
    public static final Instant SESSION_END = Instant.now().plusSeconds(3600).truncatedTo(ChronoUnit.SECONDS);

    static {
        try {
            // OpenSAML must be set up before any builder, marshaller or key generation is used, so
            // this runs first. Any failure is rethrown unchecked and reaches the first test as a
            // class initialization error.
            InitializationService.initialize();
            SAMLX509CertificateManager.generateCertificate(IDP_KEYS, "idp");
            SAMLX509CertificateManager.generateCertificate(SP_KEYS, "sp");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only static members; no instances.
     */
    private SamlTestSupport() {
    }

    /** An entity that trusts the IdP's certificate, holds the SP key pair and maps six attributes. */
    public static SAMLEntity entity() {
        SAMLEntity entity = new SAMLEntity();
        // Matches the issuer that issuer() writes, so responses built here pass the issuer check.
        entity.setSamlEntityID(IDP);
        // The only trusted IdP certificate, the one whose key signedXml uses.
        entity.setSamlX509Cert(List.of(IDP_KEYS.getSPCertificateValue()));
        entity.setSPCertificateValue(SP_KEYS.getSPCertificateValue());
        // The SP private key that assertions made by encrypt() are decrypted with.
        entity.setPrivateKeyValue(SP_KEYS.getPrivateKeyValue());
        entity.setSamlUIDAttribute("uid");
        entity.setSamlEmailAttribute("mail");
        // Mapped, but response() callers may leave it out, in which case the full name comes from
        // the first and last name attributes.
        entity.setSamlFullNameAttribute("cn");
        entity.setSamlFirstNameAttribute("givenName");
        entity.setSamlLastNameAttribute("sn");
        entity.setSamlGroupsAttribute("groups");
        return entity;
    }

    public static SAMLManager manager(SAMLCache cache) {
        ApplicationProperties properties = mock(ApplicationProperties.class);
        when(properties.getBaseUrl(UrlMode.CANONICAL)).thenReturn(BASE_URL);
        // Only the cache and the base URL properties are given; the other collaborators are null.
        return new SAMLManager(null, cache, properties, null, null, null);
    }

    @SuppressWarnings("unchecked")
    public static <T extends XMLObject> T build(QName name) {
        // The cast is unchecked: asking for a name whose object isn't a T fails with
        // ClassCastException where the result is assigned.
        return (T) XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilder(name).buildObject(name);
    }

    public static Issuer issuer() {
        // Returns a new Issuer on each call, because an OpenSAML object can have only one parent,
        // so the response and its assertion need separate ones.
        Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(IDP);
        return issuer;
    }

    /**
     * A valid, unsigned answer to the login request inResponseTo, posted to consumer: user uid (also
     * its name ID) with the attributes, in the IdP's session sessionIndex until sessionEnd; the
     * subject confirmation is valid for five minutes.
     */
    public static Response response(String consumer, String inResponseTo, String uid, String sessionIndex, Instant sessionEnd,
                                    Attribute... attributes) {
        // One instant for all issue and authentication times, so they agree with each other.
        Instant now = Instant.now();
        Response response = build(Response.DEFAULT_ELEMENT_NAME);
        // New response and assertion IDs on each call, so two built responses never share an ID.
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
        // Unspecified format; the name ID value is the user id.
        nameID.setFormat(NameID.UNSPECIFIED);
        nameID.setValue(uid);
        SubjectConfirmationData data = build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
        // The recipient must equal the consumer, as the response destination does.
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
        // Session index and end are what the processor later reports as the SAML session.
        authn.setSessionIndex(sessionIndex);
        authn.setSessionNotOnOrAfter(sessionEnd);
        assertion.getAuthnStatements().add(authn);
        AttributeStatement statement = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
        // All attributes go into a single statement; with none, the statement is empty.
        statement.getAttributes().addAll(List.of(attributes));
        assertion.getAttributeStatements().add(statement);
        response.getAssertions().add(assertion);
        return response;
    }

    public static Attribute attribute(String name, String... values) {
        Attribute attribute = build(Attribute.DEFAULT_ELEMENT_NAME);
        attribute.setName(name);
        for (String value : values) {
            // Built by the XSString builder under the AttributeValue element name, so it marshals
            // as an AttributeValue typed as a string.
            XSString xsValue = (XSString) XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilder(XSString.TYPE_NAME)
                    .buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
            xsValue.setValue(value);
            attribute.getAttributeValues().add(xsValue);
        }
        return attribute;
    }

    /** The assertion encrypted for the SP's certificate, the key carried inline. */
    public static EncryptedAssertion encrypt(Assertion assertion) throws Exception {
        DataEncryptionParameters data = new DataEncryptionParameters();
        // AES-128 encrypts the content, and RSA-OAEP encrypts its key for the SP certificate's
        // public key.
        data.setAlgorithm(EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES128);
        KeyEncryptionParameters key = new KeyEncryptionParameters();
        key.setAlgorithm(EncryptionConstants.ALGO_ID_KEYTRANSPORT_RSAOAEP);
        key.setEncryptionCredential(new BasicX509Credential(SP_KEYS.getSPCertificate()));
        Encrypter encrypter = new Encrypter(data, key);
        // The encrypted key is placed inside the encrypted data, so the SP finds it without a
        // separate reference.
        encrypter.setKeyPlacement(Encrypter.KeyPlacement.INLINE);
        return encrypter.encrypt(assertion);
    }

    /** Signs the object with the IdP's key; its XML text. */
    public static String signedXml(SignableSAMLObject object) throws Exception {
        Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
        // The IdP certificate and private key, both from IDP_KEYS.
        signature.setSigningCredential(new BasicX509Credential(IDP_KEYS.getSPCertificate(), IDP_KEYS.getPrivateKey()));
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        object.setSignature(signature);
        // The object must be marshalled to DOM before Signer.signObject, which computes the
        // signature over that DOM.
        XMLObjectSupport.marshall(object);
        Signer.signObject(signature);
        // Serialized again after signing, so the text includes the signature value.
        return SAMLUtilities.marshall(object);
    }

    /** Signs the object with the IdP's key and returns it encoded as the IdP posts it. */
    public static String signed(SignableSAMLObject object) throws Exception {
        return SAMLUtilities.encodeBase64(signedXml(object));
    }

    public static String encoded(XMLObject object) throws Exception {
        // Encoded the same way as signed(), but marshals the object as it stands, without adding a
        // signature.
        return SAMLUtilities.encodeBase64(SAMLUtilities.marshall(object));
    }

    /** SAMLCache over a set of "TYPE:id" keys; nothing expires. */
    public static class MemoryCache implements SAMLCache {
        /**
         * Keys join type and id, such as "AUTH:abc", so the same id stored under two types gives
         * two independent entries.
         */
        private final Set<String> ids = new HashSet<>();

        @Override
        public boolean storeId(String id, CacheType type, long timeToLive) {
            // Returns false when the pair is already stored, as Set.add does; the time to live is
            // ignored.
            return ids.add(type + ":" + id);
        }

        @Override
        public String generateIdAndStore(CacheType type, long timeToLive) {
            // The new id is stored before it is returned, so a response answering it finds it in
            // the cache.
            String id = SAMLUtilities.createID();
            storeId(id, type, timeToLive);
            return id;
        }

        @Override
        public void remove(String id, CacheType type) {
            ids.remove(type + ":" + id);
        }

        @Override
        public boolean contains(String id, CacheType type) {
            return ids.contains(type + ":" + id);
        }

        /**
         * Does nothing; entries stay until remove takes them out.
         */
        @Override
        public void cleanCache() {
        }

        @Override
        public boolean isSAMLSessionInQueue(ServletRequest request) {
            // Always false.
            return false;
        }
    }
}
