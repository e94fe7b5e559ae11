/*
 * Turns an incoming HTTP request into the right SAML action or processor object and hands each one
 * the shared services it needs. create builds outgoing actions by reflection, and getProcessor
 * decodes a Base64 message and picks a processor class from its SAML type. Both first look up the
 * SAMLEntity for the request and need an existing HTTP session; create waives the session only for
 * SP logout requests and responses. Each object gets this manager passed in, and it reaches
 * storage, cache, rendering, i18n and application info through the getters below.
 */
package org.cyvino.easysso.saml.actions;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.saml.SAMLCache;
import org.cyvino.easysso.saml.SAMLEntity;
import org.cyvino.easysso.saml.SAMLProcessorException;
import org.cyvino.easysso.saml.SAMLStorage;
import org.cyvino.easysso.saml.SAMLType;
import org.cyvino.easysso.saml.SAMLUtilities;
import org.w3c.dom.Element;

/**
 * Injected once, with fields that never change after construction, so all actions built here share
 * the same service instances.
 */
@Component
public class SAMLManager {
    private final SAMLStorage samlStorage;

    private final SAMLCache samlCacheComponent;

    private final ApplicationProperties applicationProperties;

    private final TemplateRenderer templateRenderer;

    private final I18nResolver i18nResolver;

    private final ApplicationInfoService applicationInfoService;

    private static final Logger log = Logger.getLogger(SAMLManager.class);

    @Autowired
    public SAMLManager(
        SAMLStorage samlStorage, SAMLCache samlCacheComponent, ApplicationProperties applicationProperties, TemplateRenderer templateRenderer, I18nResolver i18nResolver, ApplicationInfoService applicationInfoService) {
        this.samlStorage = samlStorage;
        this.samlCacheComponent = samlCacheComponent;
        this.applicationProperties = applicationProperties;
        this.templateRenderer = templateRenderer;
        this.i18nResolver = i18nResolver;
        this.applicationInfoService = applicationInfoService;
    }

    /**
     * The type must declare a constructor taking exactly (HttpServletRequest, HttpServletResponse,
     * SAMLEntity, SAMLManager), as SAMLSPLoginRequest does. Any reflection failure, including an
     * exception thrown inside that constructor, comes back wrapped in SAMLProcessorException.
     */
    public <T extends SAMLAction> T create(Class<T> type, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws SAMLProcessorException {
        SAMLEntity samlEntity = samlStorage.getEntityByRequest(httpServletRequest);
        // getSession(false) never creates a session, so a null here means the user has no session
        // yet.
        HttpSession httpSession = httpServletRequest.getSession(false);
        if (samlEntity == null) {
            throw new SAMLProcessorException("Tried to create " + type.toString() + " action, but entity was null");
        }
        // Logout actions may run without a session; every other action type is refused. For
        // example, a missing session with SAMLSPLoginRequest.class throws.
        if (httpSession == null && type != SAMLSPLogoutRequest.class && type != SAMLSPLogoutResponse.class) {
            throw new SAMLProcessorException("Tried to create: " + type.toString() + " action but session was null for a non-logout request/response");
        }
        try {
            return type.getDeclaredConstructor(HttpServletRequest.class, HttpServletResponse.class, SAMLEntity.class, SAMLManager.class).newInstance(httpServletRequest, httpServletResponse, samlEntity, this);
        } catch (Exception e) {
            throw new SAMLProcessorException(e);
        }
    }

    /**
     * Unlike create, this needs both a session and an entity, with no exception for logout
     * messages. The decoded element goes to the chosen processor along with the original Base64
     * text, so later signature checks can work on either form.
     */
    public SAMLProcessorInterface getProcessor(String base64Data, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws SAMLProcessorException {
        SAMLEntity samlEntity = samlStorage.getEntityByRequest(httpServletRequest);
        HttpSession httpSession = httpServletRequest.getSession(false);
        if (httpSession == null || samlEntity == null) {
            throw new SAMLProcessorException("No session or configuration found");
        }
        try {
            SAMLProcessorInterface samlProcessor;
            Element element = SAMLUtilities.readElementFromBase64(base64Data);
            // A null element means the Base64 data decoded to nothing parseable. This exception is
            // caught by the first catch below, logged, and rethrown unchanged.
            if (element == null) {
                throw new SAMLProcessorException("Could not parse a message");
            }
            // The decode is repeated only when debug logging is on, so normal runs skip the extra
            // work.
            if (log.isDebugEnabled()) {
                log.debug("SAML IDP request content: " + SAMLUtilities.decodeBase64(base64Data));
            }
            // Only the three inbound kinds are accepted. LOGIN_REQUEST or any other type falls to
            // the else branch and is rejected with the element's tag name.
            SAMLType samlType = SAMLType.defineType(element);
            if (samlType == SAMLType.LOGOUT_REQUEST) {
                samlProcessor = new SAMLIdPLogoutRequest(httpServletRequest, httpServletResponse, samlEntity, this, base64Data, element);
                log.debug("SAML IDP LOGOUT REQUEST created");
            } else if (samlType == SAMLType.LOGOUT_RESPONSE) {
                samlProcessor = new SAMLIdPLogoutResponse(httpServletRequest, httpServletResponse, samlEntity, this, base64Data, element);
                log.debug("SAML IDP LOGOUT RESPONSE created");
            } else if (samlType == SAMLType.LOGIN_RESPONSE) {
                samlProcessor = new SAMLIdPLoginResponse(httpServletRequest, httpServletResponse, samlEntity, this, base64Data, element);
                log.debug("SAML IDP LOGIN RESPONSE created");
            } else {
                throw new SAMLProcessorException("Unrecognized SAML message: " + element.getTagName());
            }
            return samlProcessor;
        } catch (SAMLProcessorException e) {
            log.fatal("Failed to parse message", e);
            throw e;
        } catch (Exception e) {
            log.fatal("Parsing message failed with generic exception", e);
            throw new SAMLProcessorException(e);
        }
    }

    /**
     * These accessors let actions created with this manager reach the injected services without
     * injection of their own.
     */
    public SAMLStorage getSamlStorage() {
        return this.samlStorage;
    }

    public SAMLCache getSamlCacheComponent() {
        return this.samlCacheComponent;
    }

    public ApplicationProperties getApplicationProperties() {
        return this.applicationProperties;
    }

    public ApplicationInfoService getApplicationInfoService() {
        return this.applicationInfoService;
    }

    public TemplateRenderer getTemplateRenderer() {
        return this.templateRenderer;
    }

    public I18nResolver getI18nResolver() {
        return this.i18nResolver;
    }
}
