/*
 * Validates the identity provider's login response (a SAML Response) and gives the user data it
 * carries. process refuses the response unless: its Destination is our consumer URL; the issuers
 * of response and assertion match the entity ID; a signature checks out (on the response, else on
 * the assertion, else the redirect signature in the URL); an InResponseTo names a login request we
 * sent; neither the response ID nor the assertion ID has been seen before; and the assertion's
 * conditions and subject confirmation data are valid now, give or take the entity's time skew.
 * An encrypted assertion is decrypted with the SP key first.
 */
package org.cyvino.easysso.saml.actions;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.Instant;
import java.util.List;

import org.apache.log4j.Logger;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.cyvino.easysso.saml.SAMLAuthData;
import org.cyvino.easysso.saml.SAMLCache;
import org.cyvino.easysso.saml.SAMLEntity;
import org.cyvino.easysso.saml.SAMLProcessorException;
import org.cyvino.easysso.saml.SAMLUserSessionData;
import org.cyvino.easysso.saml.SAMLValidatorException;
import org.w3c.dom.Element;

public class SAMLIdPLoginResponse extends SAMLProcessor {

    private final Logger log = Logger.getLogger(SAMLIdPLoginResponse.class);

    /**
     * The validated assertion, set at the end of process.
     */
    private Assertion assertion;

    public SAMLIdPLoginResponse(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, SAMLEntity samlEntity, SAMLManager samlManager, String originalBase64String, Element element) {
        super(httpServletRequest, httpServletResponse, samlEntity, samlManager, originalBase64String, element);
    }

    @Override
    public boolean isLoginResponse() {
        return true;
    }

    @Override
    public void process() throws SAMLProcessorException {
        Response response;
        try {
            response = (Response) getXmlObject();
        } catch (UnmarshallingException e) {
            throw new SAMLProcessorException("Could not read the login response", e);
        }
        checkDestination(response.getDestination());
        checkIssuer(response.getIssuer());

        // A signed response covers its assertions; otherwise the assertion must be signed, or the
        // message must carry a redirect-binding signature.
        boolean responseSigned = validateSignatureIfPresent(this, response);
        Assertion responseAssertion = getAssertion(response);
        if (!responseSigned && !validateSignatureIfPresent(this, responseAssertion)) {
            validateRedirectSignatureInUrl(samlEntity);
        }
        checkIssuer(responseAssertion.getIssuer());

        SAMLCache samlCache = getSAMLCacheComponent();
        String inResponseTo = response.getInResponseTo();
        if (inResponseTo != null && !samlCache.contains(inResponseTo, SAMLCache.CacheType.AUTH)) {
            throw new SAMLValidatorException("Response is not an answer to a login request sent by us: " + inResponseTo);
        }
        checkNotReplayed(samlCache, response.getID(), SAMLCache.CacheType.RESPONSE);
        checkNotReplayed(samlCache, responseAssertion.getID(), SAMLCache.CacheType.ASSERTION);

        Instant now = Instant.now();
        long skew = samlEntity.getSamlTimeSkew();
        Conditions conditions = responseAssertion.getConditions();
        if (conditions != null) {
            checkTimeWindow(conditions.getNotBefore(), conditions.getNotOnOrAfter(), now, skew);
        }
        for (SubjectConfirmationData data : getSubjectConfirmationDataList(responseAssertion)) {
            checkTimeWindow(data.getNotBefore(), data.getNotOnOrAfter(), now, skew);
            if (data.getRecipient() != null && !data.getRecipient().equals(getConsumerPath())) {
                throw new SAMLValidatorException("Subject confirmation recipient doesn't match consumer path: " + data.getRecipient());
            }
        }
        // Only an accepted response uses up its IDs.
        samlCache.storeId(response.getID(), SAMLCache.CacheType.RESPONSE, SAMLCache.REQUEST_RESPONSE_TTL);
        samlCache.storeId(responseAssertion.getID(), SAMLCache.CacheType.ASSERTION, SAMLCache.REQUEST_RESPONSE_TTL);
        this.assertion = responseAssertion;
    }

    /**
     * Validates the object's signature with the processor's entity and returns true, or returns
     * false when it has none. A signature that does not check out throws. Also used by the IdP
     * logout processors.
     */
    static boolean validateSignatureIfPresent(SAMLProcessor processor, SignableSAMLObject signableSAMLObject) throws SAMLValidatorException {
        try {
            processor.validateSignature(processor.samlEntity, signableSAMLObject);
            return true;
        } catch (SAMLValidatorException e) {
            if (e.getReason() == SAMLValidatorException.Reason.SIGNATURE_NOT_FOUND) {
                return false;
            }
            throw e;
        }
    }

    /**
     * Refuses a missing ID, or one already in the cache under the type. Also used by
     * SAMLIdPLogoutResponse.
     */
    static void checkNotReplayed(SAMLCache samlCache, String id, SAMLCache.CacheType type) throws SAMLValidatorException {
        if (id == null || samlCache.contains(id, type)) {
            throw new SAMLValidatorException("Replayed or missing " + type + " ID: " + id);
        }
    }

    /**
     * Valid from notBefore minus the skew, until just before notOnOrAfter plus the skew (seconds);
     * a missing bound does not limit.
     */
    private void checkTimeWindow(Instant notBefore, Instant notOnOrAfter, Instant now, long skew) throws SAMLValidatorException {
        if (notBefore != null && now.isBefore(notBefore.minusSeconds(skew))) {
            throw new SAMLValidatorException("Assertion not yet valid, NotBefore " + notBefore);
        }
        if (notOnOrAfter != null && !now.isBefore(notOnOrAfter.plusSeconds(skew))) {
            throw new SAMLValidatorException("Assertion expired, NotOnOrAfter " + notOnOrAfter);
        }
    }

    private AuthnStatement getAuthnStatement() {
        List<AuthnStatement> statements = assertion.getAuthnStatements();
        return statements.isEmpty() ? null : statements.get(0);
    }

    /**
     * The user's attributes from the validated assertion, with the session index and name ID the
     * logout needs later. Only after process has succeeded.
     */
    public SAMLAuthData retrieveAuthData() throws SAMLProcessorException {
        if (assertion == null) {
            throw new SAMLProcessorException("Login response was not processed");
        }
        SAMLAuthData samlAuthData = SAMLAuthData.parse(samlEntity, assertion.getAttributeStatements());
        AuthnStatement authnStatement = getAuthnStatement();
        NameID nameID = assertion.getSubject().getNameID();
        samlAuthData.setSamlUserSessionData(new SAMLUserSessionData(
                authnStatement == null ? null : authnStatement.getSessionIndex(),
                nameID == null ? null : nameID.getFormat(),
                nameID == null ? null : nameID.getValue()));
        if (log.isDebugEnabled()) {
            log.debug("SAML login response data: " + samlAuthData);
        }
        return samlAuthData;
    }

    /**
     * The SessionNotOnOrAfter of the assertion's authentication statement, or null when there is
     * none.
     */
    public Instant getNotOnOrAfter() {
        AuthnStatement authnStatement = assertion == null ? null : getAuthnStatement();
        return authnStatement == null ? null : authnStatement.getSessionNotOnOrAfter();
    }
}
