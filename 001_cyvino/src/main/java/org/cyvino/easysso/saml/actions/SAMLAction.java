/*
 * Builds the HTML page that carries an outgoing SAML message to the identity provider's binding
 * URL. prepareMessage picks the login or logout binding from the subclass's SAML type and encodes
 * the subclass's content. It works out a relay state from the current request and, for the
 * redirect binding, optionally signs the query. It then renders everything through the
 * saml/form.vm template. Relay state comes from an explicit relay parameter on SAML button
 * requests, or else from the current request URL, falling back to "/" for logout, excluded or
 * SAML-carrying requests and for non-local login targets.
 */
package org.cyvino.easysso.saml.actions;

import com.google.common.base.Strings;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.log4j.Logger;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.impl.IssuerBuilder;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.crypto.XMLSigningUtil;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.saml.SAMLEntity;
import org.cyvino.easysso.saml.SAMLProcessorException;
import org.cyvino.easysso.saml.SAMLType;
import org.cyvino.easysso.saml.SAMLUtilities;

/**
 * Subclasses supply getActionContent, getSAMLType and shouldSign; request, response, entity and
 * manager come from SAMLCommon.
 */
public abstract class SAMLAction extends SAMLCommon implements SAMLActionInterface, SAMLCommonInterface {

    private final Logger log = Logger.getLogger(SAMLAction.class);

    /**
     * Initialize the SAML action.
     *
     * @param httpServletRequest the http servlet request
     * @param httpServletResponse the http servlet response
     * @param samlEntity the SAML Binding
     * @param samlManager the SAML Manager
     */
    protected SAMLAction(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
            SAMLEntity samlEntity, SAMLManager samlManager) {


        super(httpServletRequest, httpServletResponse, samlEntity, samlManager);
    }


    @Override
    public String getLocalizedRedirectText() {
        // Looked up per request from storage and passed to the template as redirectionText.
        return getSAMLStorage().getLocalizedRedirectText(httpServletRequest);
    }

    protected Issuer getIssuer() {

        IssuerBuilder issuerBuilder = new IssuerBuilder();
        // The element uses the SAML 2.0 assertion namespace with the samlp prefix, and its value
        // is the canonical base URL plus the SAML servlet path.
        Issuer issuer = issuerBuilder.buildObject("urn:oasis:names:tc:SAML:2.0:assertion", "Issuer", "samlp");
        issuer.setValue(getConsumerPath());

        return issuer;
    }


    /**
     * The fallback branch never returns null; every path there ends in "/" or a rebuilt URL.
     */
    public String prepareSAMLRelay(HttpServletRequest httpServletRequest, ApplicationInfoService applicationInfoService) {


        if (SAMLUtilities.isSAMLButtonRequest(httpServletRequest)) {
            return SAMLUtilities.extractRelayFromRelayParameter(httpServletRequest);
        } else {
            return verifyRequestAndExtractRedirectDestinationOrRequestStringAsFallback(httpServletRequest, applicationInfoService);
        }
    }

    /**
     * Checks run in order and the first match decides: logout path, configured do-not-redirect
     * endings, a SAMLRequest or SAMLResponse parameter, then the login path. Example with login
     * ending /login and redirect parameter dest: /login?dest=/page/1 gives /page/1, while
     * /page/2?a=1&dest=/x gives the full /page/2?a=1.
     */
    private String verifyRequestAndExtractRedirectDestinationOrRequestStringAsFallback(HttpServletRequest httpServletRequest, ApplicationInfoService applicationInfoService) {
        String requestURL = httpServletRequest.getRequestURL().toString();
        // the query string can be null
        String queryString = httpServletRequest.getQueryString();
        URIBuilder uriBuilder;
        try {
            // getRequestURL excludes the query, so the parsed query parameters are set back onto
            // the builder here.
            uriBuilder = new URIBuilder(requestURL);
            List<NameValuePair> queryParams = getQueryParams(queryString);
            uriBuilder.setParameters(queryParams);
            String path = uriBuilder.getPath();


            String loginEnding = applicationInfoService.getLoginURIEnding();
            String logoutEnding = applicationInfoService.getLogoutURIEnding();
            // fail fast on these URIs, we do not want a redirect parameter on them

            String[] doNotRedirectURIs = applicationInfoService.doNotRedirectURIs();
            String destinationName = applicationInfoService.getLoginRedirectParameter();

            // A logout URL is never used as a relay target.
            if (path.endsWith(logoutEnding)) {
                return "/";
            }

            // A null array is tolerated; endings are matched against the path only, never the
            // query.
            if (doNotRedirectURIs != null) {
                for (String uriEnding: doNotRedirectURIs) {
                    if (path.endsWith(uriEnding)) {
                        return "/";
                    }
                }
            }


            // With duplicate parameter names the last value wins.
            Map<String, String> queryParamMap = toMap(queryParams);

            if (queryParamMap.containsKey(SAML_REQUEST_PARAMETER) || queryParamMap.containsKey(SAML_RESPONSE_PARAMETER)) {
                return "/";
            }

            // On the login page the relay target is its redirect parameter; a missing or empty one
            // becomes "/", which passes the locality check.
            if (path.endsWith(loginEnding)) {
                String destination = getDestination(destinationName, queryParamMap);
                return isLocalDestination(destination) ? destination : "/";
            }
            // Any other page relays back to itself with every occurrence of the redirect parameter
            // removed and the other parameters kept in order.
            List<NameValuePair> queryParamsWithDestinationRemoved = queryParams.stream().filter(e -> !destinationName.equals(e.getName())).collect(Collectors.toList());
            return uriBuilder.setParameters(queryParamsWithDestinationRemoved).build().toString();


        } catch (URISyntaxException e) {
            // An unparseable request URL is logged and relayed to the root.
            log.error("An error occurred while processing the url to IdP: " + requestURL + (queryString == null ? "" : queryString), e);
            return "/";
        }
    }

    private static String getDestination(String destinationName, Map<String, String> queryParamMap) {
        String destination = queryParamMap.get(destinationName);
        if (StringUtils.isEmpty(destination)) {
            return "/";
        }
        return destination;
    }

    private boolean isLocalDestination(String destination) {
        String baseUrl = StringUtils.removeEnd(getBaseUrl(), "/");
        if (StringUtils.isNotEmpty(baseUrl) && (destination.equals(baseUrl) || destination.startsWith(baseUrl + "/"))) {
            return true;
        }
        if (destination.startsWith("//") || destination.chars().anyMatch(c -> c < 0x20 || c == '\\')) {
            return false;
        }
        int colon = destination.indexOf(':');
        int pathStart = StringUtils.indexOfAny(destination, "/?#");
        return colon < 0 || (pathStart >= 0 && pathStart < colon);
    }

    private Map<String, String> toMap(List<NameValuePair> listOfPairs) {
        Map<String, String> map = new HashMap<>();
        for (NameValuePair pair: listOfPairs) {
            map.put(pair.getName(), pair.getValue());
        }
        return map;
    }


    /**
     * Consulted only for the redirect binding.
     */
    protected abstract boolean shouldSign();

    /**
     * Returns null, after a warning, for an unexpected type, a disabled binding or a missing
     * binding URL; otherwise it returns the rendered form.
     */
    public String prepareMessage() throws SAMLProcessorException {
        SAMLEntity.BindingType bindingType;
        SAMLType samlType = getSAMLType();

        if (samlType == SAMLType.LOGIN_REQUEST || samlType == SAMLType.LOGIN_RESPONSE) {
            bindingType = samlEntity.getSamlLoginBindingType();

        } else if (samlType == SAMLType.LOGOUT_REQUEST || samlType == SAMLType.LOGOUT_RESPONSE) {
            bindingType = samlEntity.getSamlLogoutBindingType();
        } else {
            log.warn(String.format("Unexpected SAML type received: %s, no actions will be performed.", samlType));
            return null;
        }

        if (bindingType == SAMLEntity.BindingType.DISABLED) {
            log.warn("SAML binding is disabled, no actions will be performed.");
            return null;
        }

        String url = samlEntity.getBindURL(samlType);
        if (Strings.isNullOrEmpty(url)) {
            log.warn("SAML binding url not found, no actions will be performed.");
            return null;
        }

        Map<String, Object> data = new HashMap<>();
        // The binding URL's existing query parameters are passed separately from the full URL
        // given as action.
        data.put("queryParams", SAMLUtilities.getQueryParams(url));
        data.put("action", url);
        data.put("redirectionText", getLocalizedRedirectText());
        String message = getActionContent();
        String base64EncodedMessage = base64EncodeMessage(bindingType, message);
        data.put("samlMessage", base64EncodedMessage);
        data.put("messageType", samlType.toString());
        // relayState is left out of the template data when null.
        String relayStateValue = prepareSAMLRelay(httpServletRequest, getApplicationInfoService());
        if (relayStateValue != null) {
            data.put("relayState", relayStateValue);
        }

        // The signed string uses URL-encoded values in the order message, relay state, algorithm,
        // while the template receives the unencoded Base64 message and algorithm URI.
        if (bindingType == SAMLEntity.BindingType.REDIRECT && shouldSign()) {
            String algorithm = SAMLUtilities.utf8UrlEncode(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA1);
            String urlAndBase64EncodedMessage = SAMLUtilities.utf8UrlEncode(base64EncodedMessage);
            String urlEncodedRelayState = SAMLUtilities.utf8UrlEncode(relayStateValue);
            String signature = buildSignature(getSAMLType(), urlAndBase64EncodedMessage, urlEncodedRelayState, algorithm);
            // Throws when the certificate is missing or expired or the private key is absent, so
            // no page is rendered.
            BasicX509Credential credential = getCredential();
            String signatureValue = encodeSignature(signature, credential);
            data.put("signatureValue", signatureValue);
            data.put("signatureAlgorithm", SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA1);
        }

        Writer writer = new StringWriter();
        // Only the POST binding submits by POST; every other binding uses GET.
        data.put("method", bindingType == SAMLEntity.BindingType.POST ? "POST" : "GET");
        try {
            samlManager.getTemplateRenderer().render("saml/form.vm", data, writer);
        } catch (IOException e) {
            throw new SAMLProcessorException(e);
        }
        return writer.toString();
    }

    /**
     * The redirect binding deflates before Base64 so the message fits in a URL; other bindings use
     * plain Base64.
     */
    private static String base64EncodeMessage(SAMLEntity.BindingType bindingType, String message) {
        if (bindingType == SAMLEntity.BindingType.REDIRECT) {
            return SAMLUtilities.encodeBase64Deflater(message);
        } else {
            return SAMLUtilities.encodeBase64(message);
        }
    }

    /**
     * Signs the UTF-8 bytes of the query string with the credential's private key under the
     * RSA-SHA1 algorithm URI and returns the raw signature as standard Base64.
     */
    private static String encodeSignature(String signature, BasicX509Credential credential) throws SAMLProcessorException {
        byte[] signatureSPByteArray = null;
        try {
            signatureSPByteArray = XMLSigningUtil.signWithURI(credential, SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA1, signature.getBytes(StandardCharsets.UTF_8));
        } catch (org.opensaml.security.SecurityException e) {
            throw new SAMLProcessorException(e);
        }
        return Base64.getEncoder().encodeToString(signatureSPByteArray);
    }

    /**
     * A null or blank query yields an empty list, so later filtering and mapping work unchanged.
     */
    private static List<NameValuePair> getQueryParams(String queryString) {
        if (StringUtils.isBlank(queryString)) {
            return Collections.emptyList();
        }
        return URLEncodedUtils.parse(queryString, StandardCharsets.UTF_8);
    }

}
