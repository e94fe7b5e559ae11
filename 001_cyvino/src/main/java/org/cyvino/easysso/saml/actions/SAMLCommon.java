/*
 * Holds the per-request state that SAML actions share: the servlet request and response, the
 * configured entity and the manager. It also provides the signing helpers those actions use.
 * getCredential builds a signing credential from the entity's certificate and private key,
 * refusing missing or expired material. signXMLObject attaches, marshals and signs a signature on
 * an XML object. buildSignature and its append helpers assemble the query string signed for the
 * redirect binding. Paths derive from the canonical base URL reported by the manager's application
 * properties.
 */
package org.cyvino.easysso.saml.actions;

import com.atlassian.sal.api.UrlMode;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.signature.SignableXMLObject;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.impl.SignatureBuilder;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.Signer;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.saml.SAMLCache;
import org.cyvino.easysso.saml.SAMLEntity;
import org.cyvino.easysso.saml.SAMLProcessorException;
import org.cyvino.easysso.saml.SAMLStorage;
import org.cyvino.easysso.saml.SAMLType;
import org.cyvino.easysso.saml.SAMLX509CertificateManager;

public class SAMLCommon implements SAMLCommonInterface {

    public static final String SAML_SERVLET_PATH = "/plugins/servlet/easysso/saml";
    /**
     * Both prefixes start with "&" because they always follow the message parameter.
     */
    private static final String REDIRECT_SIGNATURE_ALGORITHM_PREFIX = "&SigAlg=";
    private static final String REDIRECT_RELAY_STATE_PREFIX = "&RelayState=";

    /**
     * Names of the parameters that carry SAML messages; relay computation treats a request
     * containing either as not redirectable.
     */
    protected static final String SAML_REQUEST_PARAMETER = "SAMLRequest";
    protected static final String SAML_RESPONSE_PARAMETER = "SAMLResponse";

    protected final HttpServletRequest httpServletRequest;
    protected final HttpServletResponse httpServletResponse;
    protected final SAMLManager samlManager;
    protected final SAMLEntity samlEntity;

    private static final Logger log = Logger.getLogger(SAMLCommon.class);


    public SAMLCommon(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, SAMLEntity samlEntity, SAMLManager samlManager) {
        this.httpServletRequest = httpServletRequest;
        this.httpServletResponse = httpServletResponse;
        this.samlManager = samlManager;
        this.samlEntity = samlEntity;
    }


    public HttpServletRequest getHttpServletRequest() {
        return httpServletRequest;
    }

    public HttpServletResponse getHttpServletResponse() {
        return httpServletResponse;
    }

    protected SAMLEntity getSamlEntity() {
        return samlEntity;
    }

    protected SAMLStorage getSAMLStorage() {
        return samlManager.getSamlStorage();
    }

    protected SAMLCache getSAMLCacheComponent() {
        return samlManager.getSamlCacheComponent();
    }

    protected ApplicationInfoService getApplicationInfoService() {
        return samlManager.getApplicationInfoService();
    }

    /**
     * May end in a slash; SAMLAction trims it before comparing destinations.
     */
    protected String getBaseUrl() {
        return samlManager.getApplicationProperties().getBaseUrl(UrlMode.CANONICAL);
    }

    @Override
    public String getConsumerPath() {
        return getBaseUrl() + SAML_SERVLET_PATH;
    }




    /**
     * The signature must be set and the object marshalled before Signer.signObject, since signing
     * works on the marshalled DOM. A null object is rejected first, and any failure is wrapped
     * with the element's QName.
     */
    @Override
    public void signXMLObject(SignableXMLObject xmlObject) throws SAMLProcessorException {
        if (xmlObject == null) {
            throw new SAMLProcessorException("No xmlObject found");
        }
        BasicX509Credential credential = getCredential();

        Signature signature = new SignatureBuilder().buildObject();

        signature.setSigningCredential(credential);
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA1);
        // Exclusive XML canonicalization.
        signature.setCanonicalizationAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");

        if (log.isDebugEnabled()) {
            log.debug(String.format("Trying to sign element %s with canonicalization algorithm %s", xmlObject.getElementQName(), SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA1));
        }
        try {
            xmlObject.setSignature(signature);
            XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(xmlObject).marshall(xmlObject);
            Signer.signObject(signature);
        } catch (Exception e) {
            throw new SAMLProcessorException(String.format("Could not sign xmlObject %s", xmlObject.getElementQName()), e);
        }
    }

    /**
     * Checks run in order: certificate present, certificate not expired, private key present. A
     * new credential is built on each call.
     */
    @Override
    public BasicX509Credential getCredential() throws SAMLProcessorException {


        X509Certificate certificate = getSamlEntity().getSPCertificate();
        if (certificate == null) {
            throw new SAMLProcessorException("No certificate found");
        }
        if (SAMLX509CertificateManager.isCertificateExpired(certificate)) {
            throw new SAMLProcessorException("Certificate is expired");
        }
        PrivateKey privateKey = getSamlEntity().getPrivateKey();
        if (privateKey == null) {
            throw new SAMLProcessorException("No private key found");
        }

        BasicX509Credential credential = new BasicX509Credential(certificate);
        credential.setPrivateKey(privateKey);
        return credential;
    }

    /**
     * For a type whose string form is SAMLRequest this gives SAMLRequest=m&RelayState=r&SigAlg=a.
     * The relay part is omitted when empty, and callers must pass already URL-encoded values.
     */
    public static String buildSignature(SAMLType samlType, String urlEncodedSamlMessage, String urlEncodedRelayState,
            String signatureAlgorithm) {
        StringBuilder signatureBuilder = new StringBuilder();
        appendMessage(signatureBuilder, samlType, urlEncodedSamlMessage);
        appendRelayState(signatureBuilder, urlEncodedRelayState);
        appendSignatureAlgorithm(signatureBuilder, signatureAlgorithm);
        return signatureBuilder.toString();
    }

    public static void appendSignatureAlgorithm(StringBuilder signatureBuilder, String algorithm) {
        signatureBuilder.append(REDIRECT_SIGNATURE_ALGORITHM_PREFIX).append(algorithm);
    }

    public static void appendRelayState(StringBuilder signatureBuilder, String relayStateValue) {
        // A null or empty relay state adds nothing, so no bare "&RelayState=" appears.
        if (StringUtils.isEmpty(relayStateValue)) {
            return;
        }
        signatureBuilder.append(REDIRECT_RELAY_STATE_PREFIX).append(relayStateValue);
    }

    public static void appendMessage(StringBuilder signatureBuilder, SAMLType samlType, String message) {
        // The type is appended through its toString form as the parameter name.
        signatureBuilder.append(samlType).append("=").append(message);
    }
}
