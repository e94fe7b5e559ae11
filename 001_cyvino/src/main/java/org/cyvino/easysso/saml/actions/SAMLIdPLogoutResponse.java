/*
 * Processes the identity provider's answer to our logout request (SP-initiated single logout).
 * process checks the issuer, the destination when one is given, the signature when the entity
 * requires signed logout responses (an XML signature, else the redirect signature in the URL),
 * that an InResponseTo names a logout request we sent, and that the response ID has not been seen
 * before. SAMLComponent then lets the request pass to the SAML servlet, which sends the user on.
 */
package org.cyvino.easysso.saml.actions;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.cyvino.easysso.saml.SAMLCache;
import org.cyvino.easysso.saml.SAMLEntity;
import org.cyvino.easysso.saml.SAMLProcessorException;
import org.cyvino.easysso.saml.SAMLValidatorException;
import org.w3c.dom.Element;

public class SAMLIdPLogoutResponse extends SAMLProcessor {

    public SAMLIdPLogoutResponse(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, SAMLEntity samlEntity, SAMLManager samlManager, String originalBase64String, Element element) {
        super(httpServletRequest, httpServletResponse, samlEntity, samlManager, originalBase64String, element);
    }

    @Override
    public boolean isLogoutResponse() {
        return true;
    }

    @Override
    public void process() throws SAMLProcessorException {
        LogoutResponse logoutResponse;
        try {
            logoutResponse = (LogoutResponse) getXmlObject();
        } catch (UnmarshallingException e) {
            throw new SAMLProcessorException("Could not read the logout response", e);
        }
        checkIssuer(logoutResponse.getIssuer());
        if (logoutResponse.getDestination() != null) {
            checkDestination(logoutResponse.getDestination());
        }
        if (samlEntity.isSamlLogoutResponseSignature() && !SAMLIdPLoginResponse.validateSignatureIfPresent(this, logoutResponse)) {
            validateRedirectSignatureInUrl(samlEntity);
        }
        SAMLCache samlCache = getSAMLCacheComponent();
        String inResponseTo = logoutResponse.getInResponseTo();
        if (inResponseTo != null && !samlCache.contains(inResponseTo, SAMLCache.CacheType.LOGOUT)) {
            throw new SAMLValidatorException("Response is not an answer to a logout request sent by us: " + inResponseTo);
        }
        SAMLIdPLoginResponse.checkNotReplayed(samlCache, logoutResponse.getID(), SAMLCache.CacheType.LOGOUT_RESPONSE);
        samlCache.storeId(logoutResponse.getID(), SAMLCache.CacheType.LOGOUT_RESPONSE, SAMLCache.REQUEST_RESPONSE_TTL);
    }
}
