/*
 * Builds the SAML LogoutRequest that this service provider sends to the identity provider when a
 * SAML user logs out here (SP-initiated single logout). getActionContent fills in the version,
 * issue time, destination (the entity's logout URL, when configured), issuer, a cache-generated ID
 * (so the IdP's answer can be matched), and the user's name ID and session index from the SAML
 * login, then returns the marshalled XML. As for the login request, the XML itself is signed only
 * for the POST binding and only when the entity enables logout request signing.
 */
package org.cyvino.easysso.saml.actions;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.Instant;

import org.apache.log4j.Logger;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.SessionIndex;
import org.opensaml.saml.saml2.core.impl.LogoutRequestBuilder;
import org.opensaml.saml.saml2.core.impl.NameIDBuilder;
import org.opensaml.saml.saml2.core.impl.SessionIndexBuilder;
import org.cyvino.easysso.saml.SAMLCache;
import org.cyvino.easysso.saml.SAMLCacheIdException;
import org.cyvino.easysso.saml.SAMLEntity;
import org.cyvino.easysso.saml.SAMLProcessorException;
import org.cyvino.easysso.saml.SAMLType;
import org.cyvino.easysso.saml.SAMLUserSessionData;
import org.cyvino.easysso.saml.SAMLUtilities;

public class SAMLSPLogoutRequest extends SAMLAction {

    private final Logger log = Logger.getLogger(SAMLSPLogoutRequest.class);

    private SAMLUserSessionData samlUserSessionData;

    public SAMLSPLogoutRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, SAMLEntity samlEntity, SAMLManager samlActionManager) {
        super(httpServletRequest, httpServletResponse, samlEntity, samlActionManager);
    }

    /**
     * The name ID and session index of the user's SAML login, kept in the session at login.
     */
    public void setSamlUserSessionData(SAMLUserSessionData samlUserSessionData) {
        this.samlUserSessionData = samlUserSessionData;
    }

    @Override
    protected boolean shouldSign() {
        return this.samlEntity.isSamlSignSPLogoutRequest();
    }

    @Override
    public String getActionContent() throws SAMLProcessorException {
        LogoutRequest logoutRequest = new LogoutRequestBuilder().buildObject();
        logoutRequest.setVersion(SAMLVersion.VERSION_20);
        logoutRequest.setIssueInstant(Instant.now());
        String destination = this.samlEntity.getBindURL(this.getSAMLType());
        if (destination == null) {
            this.log.warn("SAML Logout Binding Type Url is null, Destination field will not appear in LogoutRequest XML");
        } else {
            logoutRequest.setDestination(destination);
        }
        logoutRequest.setIssuer(this.getIssuer());
        try {
            logoutRequest.setID(this.getSAMLCacheComponent().generateIdAndStore(SAMLCache.CacheType.LOGOUT, SAMLCache.OUR_REQUEST_TTL));
        } catch (SAMLCacheIdException e) {
            throw new SAMLProcessorException(e.getMessage());
        }
        NameID nameID = new NameIDBuilder().buildObject();
        nameID.setFormat(samlUserSessionData.getNameIdFormat());
        nameID.setValue(samlUserSessionData.getNameIDValue());
        logoutRequest.setNameID(nameID);
        SessionIndex sessionIndex = new SessionIndexBuilder().buildObject();
        sessionIndex.setValue(samlUserSessionData.getSessionIndex());
        logoutRequest.getSessionIndexes().add(sessionIndex);
        if (shouldSign() && this.samlEntity.getSamlLogoutBindingType() == SAMLEntity.BindingType.POST) {
            this.signXMLObject(logoutRequest);
        }
        return SAMLUtilities.marshall(logoutRequest);
    }

    @Override
    public SAMLType getSAMLType() {
        return SAMLType.LOGOUT_REQUEST;
    }
}
