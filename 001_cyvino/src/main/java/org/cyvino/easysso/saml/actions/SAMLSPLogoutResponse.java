/*
 * Builds the SAML LogoutResponse that answers the identity provider's logout request
 * (IdP-initiated single logout): version, issue time, a fresh ID, destination (the entity's
 * logout URL, when configured), issuer, InResponseTo the request's ID and a Success status. As for
 * the login request, the XML itself is signed only for the POST binding and only when the entity
 * enables logout response signing.
 */
package org.cyvino.easysso.saml.actions;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.Instant;

import org.apache.log4j.Logger;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.impl.LogoutResponseBuilder;
import org.opensaml.saml.saml2.core.impl.StatusBuilder;
import org.opensaml.saml.saml2.core.impl.StatusCodeBuilder;
import org.cyvino.easysso.saml.SAMLEntity;
import org.cyvino.easysso.saml.SAMLProcessorException;
import org.cyvino.easysso.saml.SAMLType;
import org.cyvino.easysso.saml.SAMLUtilities;

public class SAMLSPLogoutResponse extends SAMLAction {

    private final Logger log = Logger.getLogger(SAMLSPLogoutResponse.class);

    private String requestId;

    public SAMLSPLogoutResponse(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, SAMLEntity samlEntity, SAMLManager samlActionManager) {
        super(httpServletRequest, httpServletResponse, samlEntity, samlActionManager);
    }

    /**
     * The ID of the identity provider's logout request being answered.
     */
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    @Override
    protected boolean shouldSign() {
        return this.samlEntity.isSamlSignSPLogoutResponse();
    }

    @Override
    public String getActionContent() throws SAMLProcessorException {
        LogoutResponse logoutResponse = new LogoutResponseBuilder().buildObject();
        logoutResponse.setVersion(SAMLVersion.VERSION_20);
        logoutResponse.setIssueInstant(Instant.now());
        logoutResponse.setID(SAMLUtilities.createID());
        String destination = this.samlEntity.getBindURL(this.getSAMLType());
        if (destination == null) {
            this.log.warn("SAML Logout Binding Type Url is null, Destination field will not appear in LogoutResponse XML");
        } else {
            logoutResponse.setDestination(destination);
        }
        logoutResponse.setIssuer(this.getIssuer());
        logoutResponse.setInResponseTo(requestId);
        StatusCode statusCode = new StatusCodeBuilder().buildObject();
        statusCode.setValue(StatusCode.SUCCESS);
        Status status = new StatusBuilder().buildObject();
        status.setStatusCode(statusCode);
        logoutResponse.setStatus(status);
        if (shouldSign() && this.samlEntity.getSamlLogoutBindingType() == SAMLEntity.BindingType.POST) {
            this.signXMLObject(logoutResponse);
        }
        return SAMLUtilities.marshall(logoutResponse);
    }

    @Override
    public SAMLType getSAMLType() {
        return SAMLType.LOGOUT_RESPONSE;
    }
}
