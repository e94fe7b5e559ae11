/*
 * Holds the shared validation steps for incoming SAML messages from the identity provider: logout
 * requests, logout responses and login responses. Subclasses override one of the isLoginResponse,
 * isLogoutResponse or isLogoutRequest flags. That flag decides which query parameter and SAMLType
 * are used when checking a redirect-binding signature in the URL. XML-embedded signatures are
 * checked through OpenSAML's profile validator and then against each configured credential in
 * turn. Other helpers pull out and decrypt the assertion, collect subject confirmation data,
 * compare issuer and destination, and unmarshal the stored DOM element into an OpenSAML object.
 */
package org.cyvino.easysso.saml.actions;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.opensaml.core.config.ConfigurationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistry;
import org.opensaml.core.xml.io.Unmarshaller;
import org.opensaml.core.xml.io.UnmarshallerFactory;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.EncryptedAssertion;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.credential.Credential;
import org.opensaml.xmlsec.encryption.support.DecryptionException;
import org.cyvino.easysso.saml.SAMLEntity;
import org.cyvino.easysso.saml.SAMLProcessorException;
import org.cyvino.easysso.saml.SAMLType;
import org.cyvino.easysso.saml.SAMLUtilities;
import org.cyvino.easysso.saml.SAMLValidatorException;
import org.cyvino.easysso.saml.SAMLX509CertificateManager;
import org.cyvino.easysso.saml.SignatureValidator;
import org.w3c.dom.Element;

public abstract class SAMLProcessor extends SAMLCommon implements SAMLProcessorInterface, SAMLCommonInterface {
    /**
     * The three SigAlg URIs accepted for redirect signatures; the two SHA-256 spellings map to the
     * same JCA algorithm.
     */
    public static final String ALG_2000_09_RSA_SHA_1 = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";

    public static final String ALG_2000_09_RSA_SHA_256 = "http://www.w3.org/2000/09/xmldsig#rsa-sha256";

    public static final String ALG_2001_04_XMLDSIG_MORE_RSA_SHA_256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

    private static final String SIGNATURE_PARAMETER = "Signature";

    private static final String RELAY_STATE_PARAMETER = "RelayState";

    private static final String SIGNATURE_ALGORITHM_PARAMETER = "SigAlg";

    private static final String SHA1_ALGORITHM_NAME = "SHA1withRSA";

    private static final String SHA256_ALGORITHM_NAME = "SHA256withRSA";

    private final Logger log = Logger.getLogger(SAMLProcessor.class);

    private final SAMLSignatureProfileValidator signatureProfileValidator = new SAMLSignatureProfileValidator();

    /**
     * Parsed DOM of the incoming message, set once by the constructor from
     * SAMLManager.getProcessor.
     */
    protected Element element;

    /**
     * The message exactly as it arrived in Base64 form, before decoding.
     */
    String originalBase64String;

    SAMLProcessor(
        HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, SAMLEntity samlEntity, SAMLManager samlManager, String originalBase64String, Element element) {
        super(httpServletRequest, httpServletResponse, samlEntity, samlManager);
        this.originalBase64String = originalBase64String;
        this.element = element;
    }

    /**
     * Defaults are all false, so a subclass that overrides none of these makes getSamlType and
     * getSamlMessage throw.
     */
    @Override
    public boolean isLoginResponse() {
        return false;
    }

    @Override
    public boolean isLogoutResponse() {
        return false;
    }

    @Override
    public boolean isLogoutRequest() {
        return false;
    }

    protected Element getElement() {
        return this.element;
    }

    /**
     * Rebuilds the signed input from the request's Signature, SigAlg and optional RelayState
     * parameters and verifies it against each credential, stopping at the first match.
     * getParameter returns decoded values, and the redirect binding signs the URL-encoded form, so
     * each piece is encoded again before buildSignature joins them.
     */
    void validateRedirectSignatureInUrl(SAMLEntity entity) throws SAMLValidatorException {
        String signature = this.httpServletRequest.getParameter("Signature");
        if (StringUtils.isBlank(signature)) {
            throw new SAMLValidatorException("Signature parameter not found in request");
        }
        String relayState = this.httpServletRequest.getParameter("RelayState");
        if (StringUtils.isBlank(relayState)) {
            this.log.debug("Relay state parameter not found in request - this is an optional parameter");
        }
        String signatureAlgorithmUrlName = this.httpServletRequest.getParameter("SigAlg");
        if (StringUtils.isBlank(signatureAlgorithmUrlName)) {
            throw new SAMLValidatorException("Signature algorithm parameter not found in request");
        }
        // An entity with no credentials cannot verify anything, so this fails before any crypto
        // work.
        List<Credential> credentials = entity.getValidators();
        if (CollectionUtils.isEmpty(credentials)) {
            throw new SAMLValidatorException("Certificate not found");
        }
        String urlEncodedSignatureAlgorithm = SAMLUtilities.utf8UrlEncode(signatureAlgorithmUrlName);
        String urlEncodedRelayState = SAMLUtilities.utf8UrlEncode(relayState);
        String samlMessage = this.getSamlMessage();
        String urlEncodedSamlMessage = SAMLUtilities.utf8UrlEncode(samlMessage);
        String signatureInput = this.buildSignature(this.getSamlType(), urlEncodedSamlMessage, urlEncodedRelayState, urlEncodedSignatureAlgorithm);
        // A credential that fails simply moves the loop on. Only when every credential fails does
        // the method throw "No matching certificate found".
        for (Credential credential : credentials) {
            if (!this.validateSignatureWithCredential(signature, signatureInput, signatureAlgorithmUrlName, credential)) continue;
            return;
        }
        throw new SAMLValidatorException("No matching certificate found");
    }

    /**
     * The checks run in a fixed order: logout request, then logout response, then login response.
     * A subclass reporting more than one flag would get the first match.
     */
    private SAMLType getSamlType() throws SAMLValidatorException {
        if (this.isLogoutRequest()) {
            return SAMLType.LOGOUT_REQUEST;
        }
        if (this.isLogoutResponse()) {
            return SAMLType.LOGOUT_RESPONSE;
        }
        if (this.isLoginResponse()) {
            return SAMLType.LOGIN_RESPONSE;
        }
        throw new SAMLValidatorException("Could not determine SAML type");
    }

    /**
     * Logout requests carry the message in SAMLRequest; both response kinds use SAMLResponse.
     */
    private String getSamlMessage() throws SAMLValidatorException {
        if (this.isLogoutRequest()) {
            return this.httpServletRequest.getParameter("SAMLRequest");
        }
        if (this.isLogoutResponse() || this.isLoginResponse()) {
            return this.httpServletRequest.getParameter("SAMLResponse");
        }
        throw new SAMLValidatorException("Could not determine SAML Message type");
    }

    /**
     * A bad key, a bad signature or a missing JCA algorithm returns false so the caller tries the
     * next credential. An unsupported SigAlg URI throws instead, which ends the whole credential
     * loop.
     */
    private boolean validateSignatureWithCredential(String signature, String signatureInput, String signatureAlgorithm, Credential credential) throws SAMLValidatorException {
        String javaSigAlgName = SAMLProcessor.getSignatureAlgorithmName(signatureAlgorithm);
        try {
            Signature signatureObject = Signature.getInstance(javaSigAlgName);
            signatureObject.initVerify(credential.getPublicKey());
            signatureObject.update(signatureInput.getBytes());
            if (!signatureObject.verify(Base64.getDecoder().decode(signature))) {
                return false;
            }
        } catch (InvalidKeyException | SignatureException | NoSuchAlgorithmException e) {
            this.log.debug("Can't validate signature", e);
            return false;
        }
        return true;
    }

    private static String getSignatureAlgorithmName(String signatureAlgorithm) throws SAMLValidatorException {
        if (signatureAlgorithm.equals(ALG_2000_09_RSA_SHA_1)) {
            return SHA1_ALGORITHM_NAME;
        }
        if (signatureAlgorithm.equals(ALG_2000_09_RSA_SHA_256) || signatureAlgorithm.equals(ALG_2001_04_XMLDSIG_MORE_RSA_SHA_256)) {
            return SHA256_ALGORITHM_NAME;
        }
        throw new SAMLValidatorException("Signature algorithm \"" + signatureAlgorithm + "\" not supported");
    }

    /**
     * Checks run from cheapest to most costly: presence, entity, signed flag, profile rules, then
     * cryptographic verification against each credential in order. An unsigned object raises the
     * distinct SIGNATURE_NOT_FOUND reason so callers can tell it apart from a bad signature.
     */
    void validateSignature(SAMLEntity entity, SignableSAMLObject signableSAMLObject) throws SAMLValidatorException {
        if (signableSAMLObject == null) {
            throw new SAMLValidatorException("SAML entity signature validation failed. The signature element was not found.");
        }
        if (entity == null) {
            throw new SAMLValidatorException("SAML entity signature validation failed. SAML entity was not found.");
        }
        if (!signableSAMLObject.isSigned()) {
            throw new SAMLValidatorException("SAML entity signature validation failed. SAML Entity was not signed", SAMLValidatorException.Reason.SIGNATURE_NOT_FOUND);
        }
        // Registers "ID" as the DOM ID attribute so the signature's same-document reference ("#"
        // plus the ID) resolves to this element during validation.
        signableSAMLObject.getDOM().setIdAttribute("ID", true);
        org.opensaml.xmlsec.signature.Signature signature = signableSAMLObject.getSignature();
        try {
            // The profile check rejects signatures that break SAML signature profile rules before
            // any key is tried.
            this.signatureProfileValidator.validate(signature);
        } catch (org.opensaml.xmlsec.signature.support.SignatureException e) {
            throw new SAMLValidatorException("SAML entity signature validation failed. An error has occurred", e);
        }
        List<Credential> credentials = entity.getValidators();
        if (credentials != null && !credentials.isEmpty()) {
            boolean validated = false;
            for (Credential credential : credentials) {
                try {
                    SignatureValidator.validate(signature, credential);
                    validated = true;
                    break;
                } catch (org.opensaml.xmlsec.signature.support.SignatureException e) {
                    this.log.debug("Can't validate signature", e);
                    continue;
                }
            }
            if (!validated) {
                throw new SAMLValidatorException("No matching certificate found");
            }
        } else {
            throw new SAMLValidatorException("Certificate not found");
        }
    }

    /**
     * Only the first plain assertion and the first encrypted assertion are examined. The entity's
     * encryption setting decides which one must be present. For example, with encryption expected
     * and only a plain assertion present, this throws "Encrypted assertion expected but not
     * found". With encryption not expected, any encrypted assertion is refused, even if a plain
     * one is also present.
     */
    Assertion getAssertion(Response response) throws SAMLProcessorException {
        List<Assertion> assertions = response.getAssertions();
        Assertion assertion = assertions != null && !assertions.isEmpty() ? assertions.get(0) : null;
        List<EncryptedAssertion> encryptedAssertions = response.getEncryptedAssertions();
        EncryptedAssertion encryptedAssertion = encryptedAssertions != null && !encryptedAssertions.isEmpty() ? encryptedAssertions.get(0) : null;
        if (assertion == null && encryptedAssertion == null) {
            throw new SAMLProcessorException("Assertion not found");
        }
        if (!this.samlEntity.isSamlEncryptAssertions()) {
            if (encryptedAssertion != null) {
                throw new SAMLProcessorException("Encrypted assertion found but not expecting encrypted assertions");
            }
            return assertion;
        }
        if (encryptedAssertion == null) {
            throw new SAMLProcessorException("Encrypted assertion expected but not found");
        }
        try {
            // Decryption uses the entity's own key pair; a failure is rethrown as
            // SAMLProcessorException with the cause attached.
            return SAMLX509CertificateManager.decrypt(encryptedAssertion, this.samlEntity.getPublicKey(), this.samlEntity.getPrivateKey());
        } catch (DecryptionException e) {
            throw new SAMLProcessorException("Encrypted Assertion found but not able to decrypt:", e);
        }
    }

    /**
     * Confirmations without data are skipped, so the returned list can be empty even when
     * confirmations exist. A missing subject or a null confirmation list throws.
     */
    Collection<SubjectConfirmationData> getSubjectConfirmationDataList(Assertion assertion) throws SAMLValidatorException {
        ArrayList<SubjectConfirmationData> subjectConfirmationDataList = new ArrayList<SubjectConfirmationData>();
        Subject subject = assertion.getSubject();
        if (subject == null) {
            throw new SAMLValidatorException("No subject found in Assertion");
        }
        List<SubjectConfirmation> subjectConfirmations = subject.getSubjectConfirmations();
        if (subjectConfirmations == null) {
            throw new SAMLValidatorException("No Subject Confirmations in Subject found");
        }
        for (SubjectConfirmation subjectConfirmation : subjectConfirmations) {
            SubjectConfirmationData subjectConfirmationData = subjectConfirmation.getSubjectConfirmationData();
            if (subjectConfirmationData == null) continue;
            subjectConfirmationDataList.add(subjectConfirmationData);
        }
        return subjectConfirmationDataList;
    }

    void checkIssuer(Issuer issuer) throws SAMLProcessorException {
        String entityId = this.samlEntity.getSamlEntityID();
        // A mismatch is reported with both the received and the expected values.
        if (entityId != null && !entityId.equals("") && issuer != null && !entityId.equals(issuer.getValue())) {
            throw new SAMLProcessorException("Response Issuer doesn't match EntityID. Received '" + issuer.getValue() + "', Expected '" + entityId + "'");
        }
    }

    /**
     * Compares exact strings against getConsumerPath, so a null or differently formatted
     * destination, such as one with a trailing slash, is refused.
     */
    void checkDestination(String destination) throws SAMLProcessorException {
        if (destination == null || !destination.equals(this.getConsumerPath())) {
            throw new SAMLProcessorException("Destination doesn't match consumer path. Received " + destination + ", Expected " + this.getConsumerPath());
        }
    }

    /**
     * Looks up the unmarshaller registered for the stored element's name in OpenSAML's global
     * registry and turns the DOM into the matching object, such as a Response. A null unmarshaller
     * means no provider is registered for that element.
     */
    XMLObject getXmlObject() throws SAMLProcessorException, UnmarshallingException {
        XMLObjectProviderRegistry xmlObjectProviderRegistry = ConfigurationService.get(XMLObjectProviderRegistry.class);
        UnmarshallerFactory unmarshallerFactory = xmlObjectProviderRegistry.getUnmarshallerFactory();
        Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(this.getElement());
        if (unmarshaller == null) {
            throw new SAMLProcessorException("Unable to get unmarshaller");
        }
        return unmarshaller.unmarshall(this.getElement());
    }
}
