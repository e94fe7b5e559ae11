/*
 * Builds the SAML AuthnRequest that this service provider sends to the identity provider to start
 * a login. getActionContent fills in the version, issue time, consumer URL, optional destination,
 * issuer, a cache-generated ID and a NameID policy, then returns the marshalled XML. The XML
 * itself is signed only for the POST binding and only when the entity enables login request
 * signing. shouldSign reports that same flag separately.
 */
package org.cyvino.easysso.saml.actions;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.Instant;

import org.apache.log4j.Logger;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameIDPolicy;
import org.opensaml.saml.saml2.core.impl.AuthnRequestBuilder;
import org.opensaml.saml.saml2.core.impl.NameIDPolicyBuilder;
import org.cyvino.easysso.saml.SAMLCache;
import org.cyvino.easysso.saml.SAMLCacheIdException;
import org.cyvino.easysso.saml.SAMLEntity;
import org.cyvino.easysso.saml.SAMLProcessorException;
import org.cyvino.easysso.saml.SAMLType;
import org.cyvino.easysso.saml.SAMLUtilities;

public class SAMLSPLoginRequest extends SAMLAction {
    public static final String SAML_NAME_ID_FORMAT = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";

    private final Logger log = Logger.getLogger(SAMLSPLoginRequest.class);

    public SAMLSPLoginRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, SAMLEntity samlEntity, SAMLManager samlActionManager) {
        super(httpServletRequest, httpServletResponse, samlEntity, samlActionManager);
    }

    /**
     * Reports the entity setting alone, whatever the binding; the XML-level signing below also
     * requires the POST binding.
     */
    @Override
    protected boolean shouldSign() {
        return this.samlEntity.isSamlSignSPLoginRequest();
    }

    @Override
    public String getActionContent() throws SAMLProcessorException {
        Issuer issuer = this.getIssuer();
        Instant issueInstant = Instant.now();
        AuthnRequestBuilder authRequestBuilder = new AuthnRequestBuilder();
        AuthnRequest authRequest = authRequestBuilder.buildObject("urn:oasis:names:tc:SAML:2.0:protocol", "AuthnRequest", "samlp");
        authRequest.setVersion(SAMLVersion.VERSION_20);
        authRequest.setIssueInstant(issueInstant);
        authRequest.setAssertionConsumerServiceURL(this.getConsumerPath());
        // The destination comes from the entity's URL for LOGIN_REQUEST. When none is configured,
        // the request is still built, just without a Destination attribute.
        String samlLoginBindingTypeUrl = this.samlEntity.getBindURL(this.getSAMLType());
        if (samlLoginBindingTypeUrl == null) {
            this.log.warn("SAML Login Binding Type Url is null, Destination field will not appear in AuthnRequest XML");
        } else {
            authRequest.setDestination(samlLoginBindingTypeUrl);
        }
        authRequest.setIssuer(issuer);
        try {
            // The ID is generated and stored by the cache component under CacheType.AUTH. A cache
            // failure is rethrown as SAMLProcessorException carrying only the original message.
            authRequest.setID(this.getSAMLCacheComponent().generateIdAndStore(SAMLCache.CacheType.AUTH, SAMLCache.OUR_REQUEST_TTL));
        } catch (SAMLCacheIdException e) {
            throw new SAMLProcessorException(e.getMessage());
        }
        NameIDPolicy nameIdPolicy = SAMLSPLoginRequest.getNameIDPolicy();
        authRequest.setNameIDPolicy(nameIdPolicy);
        SAMLEntity samlEntity = this.getSamlEntity();
        // Only POST carries the signature inside the XML. For any other binding the marshalled XML
        // stays unsigned here.
        if (samlEntity.isSamlSignSPLoginRequest() && samlEntity.getSamlLoginBindingType() == SAMLEntity.BindingType.POST) {
            this.signXMLObject(authRequest);
        }
        return SAMLUtilities.marshall(authRequest);
    }

    @Override
    public SAMLType getSAMLType() {
        return SAMLType.LOGIN_REQUEST;
    }

    /**
     * A new policy object is built on every call and given the unspecified name ID format.
     */
    private static NameIDPolicy getNameIDPolicy() {
        NameIDPolicy nameIdPolicy = new NameIDPolicyBuilder().buildObject();
        nameIdPolicy.setFormat(SAML_NAME_ID_FORMAT);
        return nameIdPolicy;
    }
}
