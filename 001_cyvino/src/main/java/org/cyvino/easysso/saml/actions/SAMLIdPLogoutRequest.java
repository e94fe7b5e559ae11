/*
 * Processes a logout request from the identity provider (IdP-initiated single logout). process
 * checks the issuer, the destination when one is given, and the signature when the entity
 * requires signed logout requests (an XML signature, else the redirect signature in the URL). It
 * then stores each session index the request names as a SESSION ID in SAMLCache, so that
 * SAMLFilter ends the sessions with those indexes on their next request, on any node. The request
 * ID is kept for the LogoutResponse.
 */
package org.cyvino.easysso.saml.actions;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.SessionIndex;
import org.cyvino.easysso.saml.SAMLCache;
import org.cyvino.easysso.saml.SAMLEntity;
import org.cyvino.easysso.saml.SAMLProcessorException;
import org.w3c.dom.Element;

public class SAMLIdPLogoutRequest extends SAMLProcessor {

    /**
     * How long a logged-out session index stays in the cache: one day, as long as the cache keeps
     * an unused entry.
     */
    private static final long SESSION_INDEX_TTL = 24 * 60 * 60 * 1000L;

    private final Logger log = Logger.getLogger(SAMLIdPLogoutRequest.class);

    private String requestId;
    private final List<String> sessionIndexes = new ArrayList<>();

    public SAMLIdPLogoutRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, SAMLEntity samlEntity, SAMLManager samlManager, String originalBase64String, Element element) {
        super(httpServletRequest, httpServletResponse, samlEntity, samlManager, originalBase64String, element);
    }

    @Override
    public boolean isLogoutRequest() {
        return true;
    }

    @Override
    public void process() throws SAMLProcessorException {
        LogoutRequest logoutRequest;
        try {
            logoutRequest = (LogoutRequest) getXmlObject();
        } catch (UnmarshallingException e) {
            throw new SAMLProcessorException("Could not read the logout request", e);
        }
        checkIssuer(logoutRequest.getIssuer());
        if (logoutRequest.getDestination() != null) {
            checkDestination(logoutRequest.getDestination());
        }
        if (samlEntity.isSamlLogoutRequestSignature() && !SAMLIdPLoginResponse.validateSignatureIfPresent(this, logoutRequest)) {
            validateRedirectSignatureInUrl(samlEntity);
        }
        requestId = logoutRequest.getID();
        SAMLCache samlCache = getSAMLCacheComponent();
        for (SessionIndex sessionIndex : logoutRequest.getSessionIndexes()) {
            sessionIndexes.add(sessionIndex.getValue());
            if (!samlCache.storeId(sessionIndex.getValue(), SAMLCache.CacheType.SESSION, SESSION_INDEX_TTL)) {
                log.warn("Could not record logged out SAML session " + sessionIndex.getValue());
            }
        }
    }

    /**
     * The ID of the processed request, which the LogoutResponse names in InResponseTo.
     */
    public String getRequestId() {
        return requestId;
    }

    /**
     * The session indexes the processed request names; empty before process.
     */
    public List<String> getSessionIndexes() {
        return sessionIndexes;
    }
}
