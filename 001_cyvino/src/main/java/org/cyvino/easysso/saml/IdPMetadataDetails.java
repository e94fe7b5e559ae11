/*
 * Parses SAML 2.0 identity-provider metadata, fetched over HTTP or given as an XML string, into an
 * entity ID, login and logout URLs for the POST and Redirect bindings, PEM-wrapped signing
 * certificates and a map of advertised attributes. Both static factories lead into the
 * constructor, which does all the parsing, and they rethrow I/O and parse failures as
 * SAMLParserException. The result can be rendered as text through toString or as JSON through
 * toJSON. Certificates and attributes can also be added later through addCertificate and
 * addAttribute, which apply the same normalisation and filtering used during parsing.
 */
package org.cyvino.easysso.saml;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.saml.common.SAMLException;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.security.credential.UsageType;
import org.opensaml.xmlsec.signature.X509Certificate;
import org.opensaml.xmlsec.signature.X509Data;

public class IdPMetadataDetails {
    private static final Logger log = Logger.getLogger(IdPMetadataDetails.class);
    private final String entityId;
    /**
     * The four endpoint URLs are not final because the constructor fills them in while scanning
     * the descriptor.
     */
    private String loginPOSTBindingURL;
    private String loginRedirectBindingURL;
    private String logoutPOSTBindingURL;
    private String logoutRedirectBindingURL;
    /**
     * Both collections are returned by their getters as the live objects, so changes a caller
     * makes show up in toString and toJSON.
     */
    private final List<String> certificates;
    private final Map<String, String> attributes;

    public static IdPMetadataDetails getIdPMetadataFromURL(String metadataUrl) throws SAMLParserException {
        // Fetch metadata from the given URL
        try (CloseableHttpClient client = HttpClients.custom()
                .build()) {
            // A fresh default client is built for each call and closed together with the response;
            // the HTTP status is not examined, and the body is handed to the parser as it arrives.
            HttpGet request = new HttpGet(metadataUrl);
            request.setHeader(org.apache.http.HttpHeaders.ACCEPT, "application/xml");
            try (CloseableHttpResponse response = client.execute(request)) {
                String metadataXML = EntityUtils.toString(response.getEntity());
                return new IdPMetadataDetails(metadataXML);
            }
        } catch (IOException | SAMLException | UnmarshallingException e) {
            throw new SAMLParserException("Could not parse saml metadata", e);
        }
    }

    public static IdPMetadataDetails getIdPMetadataFromXML(String metadataXML) throws SAMLParserException {
        try {
            // Same exception wrapping as the URL variant, without any network access.
            return new IdPMetadataDetails(metadataXML);
        } catch (SAMLException | UnmarshallingException e) {
            throw new SAMLParserException("Could not parse saml metadata", e);
        }
    }

    public IdPMetadataDetails(String metadataXML) throws UnmarshallingException, SAMLException {
        XmlStringMetadataProvider metadataProvider = new XmlStringMetadataProvider( metadataXML);
        // Starting from empty strings means a binding the IdP does not offer appears as an empty
        // value in toString and toJSON, never as null.
        loginPOSTBindingURL = "";
        logoutPOSTBindingURL = "";
        loginRedirectBindingURL = "";
        logoutRedirectBindingURL = "";
        certificates = new ArrayList<>();
        attributes = new HashMap<>();

        EntityDescriptor entityDescriptor;
        // When on extracting Metadata from XML, getMetadata might return EntitiesDescriptor (has multiple EntityDescriptors in it) or EntityDescriptor as well
        // TODO: Handle list with multiple EntityDescriptor. Right now only the first gives its data.
        XMLObject firstXMLObject = metadataProvider.getMetadata();
        // An empty EntitiesDescriptor, or any root element other than these two types, is rejected
        // with SAMLException.
        if(firstXMLObject instanceof EntitiesDescriptor) {
            List<EntityDescriptor> entityDescriptors = ((EntitiesDescriptor) firstXMLObject).getEntityDescriptors();
            if(entityDescriptors.isEmpty()) {
                throw new SAMLException("Could not find EntityDescriptor");
            }
            entityDescriptor = entityDescriptors.get(0);
        } else if(firstXMLObject instanceof  EntityDescriptor) {
            entityDescriptor = (EntityDescriptor) firstXMLObject;
        } else {
            throw new SAMLException("Could not find EntityDescriptor");
        }
        entityId = entityDescriptor.getEntityID();
        // Only the IdP role that lists the SAML 2.0 protocol is read; metadata offering only other
        // protocols fails with SAMLException.
        IDPSSODescriptor idpSSODescriptor = entityDescriptor
                .getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
        if (idpSSODescriptor == null) {
            throw new SAMLException("Could not find IdPSSODescriptor");
        }

        // Extract Information from metadata
        List<SingleSignOnService> singleSignOnServices = idpSSODescriptor.getSingleSignOnServices();
        List<SingleLogoutService> singleLogoutServices = idpSSODescriptor.getSingleLogoutServices();
        idpSSODescriptor.getSingleLogoutServices();
        // Extract both Binding URLs
        for (SingleSignOnService singleSignOnService : singleSignOnServices) {
            // When several services share a binding, the last one listed wins: services A then B
            // on the POST binding leave loginPOSTBindingURL at B's location. Other bindings are
            // ignored.
            String binding = singleSignOnService.getBinding();
            if (SAMLConstants.SAML2_POST_BINDING_URI.equals(binding)) {
                loginPOSTBindingURL = singleSignOnService.getLocation();
            }
            if (SAMLConstants.SAML2_REDIRECT_BINDING_URI.equals(binding)) {
                loginRedirectBindingURL = singleSignOnService.getLocation();
            }
        }
        // Logout endpoints follow the same last-one-wins rule for each binding.
        for (SingleLogoutService singleLogoutService : singleLogoutServices) {
            String binding = singleLogoutService.getBinding();
            if (SAMLConstants.SAML2_POST_BINDING_URI.equals(binding)) {
                logoutPOSTBindingURL = singleLogoutService.getLocation();
            }
            if (SAMLConstants.SAML2_REDIRECT_BINDING_URI.equals(binding)) {
                logoutRedirectBindingURL = singleLogoutService.getLocation();
            }
        }

        // Extract Certificates
        List<KeyDescriptor> keyDescriptors = idpSSODescriptor.getKeyDescriptors();
        if (keyDescriptors != null) {
            for (KeyDescriptor keyDescriptor : keyDescriptors) {
                // Key descriptors for signing contribute certificates, and so do those without a
                // use, whose key serves both signing and encryption; encryption keys are skipped.
                if (keyDescriptor.getUse() != UsageType.ENCRYPTION) {
                    List<X509Data> x509Datas = keyDescriptor.getKeyInfo().getX509Datas();
                    if (x509Datas != null) {
                        for (X509Data x509data : keyDescriptor.getKeyInfo().getX509Datas()) {
                            List<X509Certificate> x509Certificates = x509data.getX509Certificates();
                            if (x509Certificates != null) {
                                for (X509Certificate x509Certificate : x509Certificates) {
                                    // Every certificate in every X509Data goes through
                                    // addCertificate, so bare values gain PEM markers and
                                    // duplicates are kept.
                                    addCertificate(x509Certificate.getValue());
                                }
                            }
                        }
                    }
                }
            }
        }

        // Extract Attributes if available
        List<Attribute> attributesFromDesc = idpSSODescriptor.getAttributes();
        if (attributesFromDesc != null) {
            for (Attribute attribute : attributesFromDesc) {
                // The map is keyed by friendly name, with the formal attribute name as the value;
                // attributes without a friendly name are dropped with a warning, and a repeated
                // friendly name overwrites the earlier entry.
                addAttribute(attribute.getFriendlyName(), attribute.getName());
            }
        }
    }

    public List<String> getCertificates() {
        return certificates;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        // The fixed fields come first in this order, then one line per attribute in HashMap
        // iteration order, which need not match the metadata order.
        ret.append("entityId: ").append(entityId).append("\n");
        ret.append("bindingPOSTURL: ").append(loginPOSTBindingURL).append("\n");
        ret.append("bindingRedirectURL: ").append(loginRedirectBindingURL).append("\n");
        ret.append("bindingPOSTLogoutURL: ").append(logoutPOSTBindingURL).append("\n");
        ret.append("bindingRedirectLogoutURL: ").append(logoutRedirectBindingURL).append("\n");
        ret.append("signingCertificate: ").append(certificates.toString());
        for (Entry<String, String> entry : attributes.entrySet()) {
            ret.append("\n").append(entry.getKey()).append(": ").append(entry.getValue());
        }
        return ret.toString();
    }

    public JSONObject toJSON() {
        final JSONObject result = new JSONObject();
        // Builds a flat object from the five string fields, a certificate array in insertion order
        // and a nested attributes object.
        result.put("samlEntityID", entityId);
        result.put("samlPostBindingURL", loginPOSTBindingURL);
        result.put("samlRedirectBindingURL", loginRedirectBindingURL);
        result.put("samlLogoutPostURL", logoutPOSTBindingURL);
        result.put("samlLogoutRedirectURL", logoutRedirectBindingURL);

        JSONArray certArray = new JSONArray();
        if(certificates != null) {
            for (String certificate : certificates) {
                certArray.put(certificate);
            }
        }
        result.put("certificate", certArray);

        final JSONObject attrs = new JSONObject();
        if(attributes != null) {
            for (Entry<String, String> entry : attributes.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Entries with an empty key or a null value can only come from changes made
                // through the live getAttributes map, because addAttribute already rejects them;
                // such entries are logged and left out.
                if(Strings.isNullOrEmpty(key)) {
                    log.warn("The key is not set before");
                    continue;
                }
                if(value == null) {
                    log.warn(String.format("The attribute had no value returned for key: %s", key));
                    continue;
                }
                attrs.put(key, value);
            }
        }
        result.put("attributes", attrs);
        return result;
    }

    public void addCertificate(String cert) {
        String certificate = cert;
        // Wrap bare certificate values in PEM begin/end markers
        if (!certificate.contains("BEGIN CERTIFICATE")) {
            // The two markers are checked separately, so a value carrying only the begin marker
            // gains just the end marker. Example: ABC becomes the begin marker, a line separator,
            // ABC, a line separator and the end marker, using the platform's line separator.
            certificate = "-----BEGIN CERTIFICATE-----" + System.lineSeparator() + certificate;
        }
        if (!certificate.contains("END CERTIFICATE")) {
            certificate = certificate + System.lineSeparator() + "-----END CERTIFICATE-----";
        }
        // No deduplication is done, so adding the same certificate twice stores it twice.
        certificates.add(certificate);
    }

    public void addAttribute(String name, String value) {
        // Null or empty names and null values are logged and dropped; an empty value is kept, and
        // a name already present is overwritten.
        if(Strings.isNullOrEmpty(name)) {
            log.warn(String.format("The name of an attribute is not set. Value on attribute: %s", value));
            return;
        }
        if(value == null) {
            log.warn(String.format("The value of attribute is not set. Name on attribute: %s", name));
            return;
        }
        attributes.put(name, value);
    }
}
