/*
 * The settings of one identity provider, as SAMLStorage.parseData reads them from the stored JSON
 * and as toJSON writes them back under the same keys. A new entity holds the defaults: SAML off,
 * POST bindings, IP filters that admit every address, and i18n keys in place of the three texts
 * (SAMLStorage resolves them for the default data). The service provider's certificate and private
 * key are kept both as PEM text (the stored values) and as Java objects; setting either form sets
 * the other. The identity provider's certificates are kept as text and turned into the credentials
 * that incoming signatures are checked against.
 */
package org.cyvino.easysso.saml;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.x509.BasicX509Credential;
import org.cyvino.easysso.filter.ipfilter.IPFilterData;

/**
 * Every setter stores its argument as given except the four certificate and key setters, which
 * also derive the other form; the getters for the binding URL, the validators, the public key and
 * the two group lists are the only ones that compute a result.
 */
public class SAMLEntity implements Serializable {
    /**
     * A fixed value keeps Java serialization from deriving one from the class shape, so instances
     * written by an earlier build still read back after compatible field changes.
     */
    private static final long serialVersionUID = 4387601622315479114L;
    /**
     * Certificate and key failures are logged here instead of thrown, so one bad PEM value never
     * stops the rest of an entity from loading.
     */
    private static final Logger log = Logger.getLogger(SAMLEntity.class);

    /**
     * How messages travel to the identity provider; DISABLED turns the login or logout exchange off.
     */
    public enum BindingType {
        /**
         * toJSON stores these names through name(), and getType reads them back, so renaming a
         * constant makes stored data with the old name fall back to POST.
         */
        POST, REDIRECT, DISABLED;

        /**
         * The constant whose name matches the text in any letter case; any other text gives POST,
         * the storage default.
         */
        public static BindingType getType(String type) {
            // equalsIgnoreCase matches, for example, "redirect" to REDIRECT and "Disabled" to
            // DISABLED; a null type matches no constant, because equalsIgnoreCase(null) is false.
            for (BindingType bindingType : values()) {
                if (bindingType.name().equalsIgnoreCase(type)) {
                    return bindingType;
                }
            }
            // Reached for null, blank or unknown text: "SOAP" gives POST.
            return POST;
        }
    }

    /**
     * Like every boolean here, it is written by toJSON as the text "true" or "false", not as a
     * JSON boolean.
     */
    private boolean samlAllow;
    /**
     * toJSON splits this filter over two keys: the white list under samlIPFilter and the black
     * list under samlBlackListIPFilter, each joined with commas.
     */
    private IPFilterData samlIPFilter = new IPFilterData();
    /**
     * Written in the same way under samlEPIPFilter and samlEPBlackListIPFilter.
     */
    private IPFilterData samlEPIPFilter = new IPFilterData();
    /**
     * Holds one PEM text per identity provider certificate, in order; getValidators turns each
     * into a credential when asked, so nothing parsed is cached.
     */
    private List<String> samlX509Cert = new ArrayList<>();
    /**
     * The key differs from the field name: toJSON writes this as samlDisplayButton.
     */
    private boolean samlLoginButton;
    private boolean samlCreateUser;
    private boolean samlUseDefaultGroupNewUser;
    private boolean samlUseGroups;
    private boolean samlUseDefaultGroupExistingUser;
    private boolean samlSyncGroups;
    private boolean samlCreateGroups;
    // The group lists keep the text as entered (a JSON array or comma-separated names).
    private String samlIgnoreGroups = "";
    /**
     * Written under the singular key samlDefaultGroup.
     */
    private String samlDefaultGroups = "";
    /**
     * The empty defaults mean that an enabled binding with no URL entered yields "" from
     * getBindURL, not null.
     */
    private String samlPostBindingURL = "";
    private String samlRedirectBindingURL = "";
    private String samlLogoutPostURL = "";
    private String samlLogoutRedirectURL = "";
    private boolean samlLogoutRequestSignature;
    private boolean samlLogoutResponseSignature;
    /**
     * Both bindings start as POST, so a new entity uses samlPostBindingURL and samlLogoutPostURL
     * until a binding is changed.
     */
    private BindingType samlLoginBindingType = BindingType.POST;
    private BindingType samlLogoutBindingType = BindingType.POST;
    /**
     * Kept as entered; no code in this class parses it.
     */
    private String samlMetadata = "";
    private String samlUIDAttribute = "";
    private String samlEmailAttribute = "";
    private String samlFullNameAttribute = "";
    private String samlFirstNameAttribute = "";
    private String samlLastNameAttribute = "";
    private String samlGroupsAttribute = "";
    private boolean samlUpdateEmailAttribute;
    private boolean samlUpdateFullNameAttribute;
    /**
     * Also names the entity in the warning that getValidators logs for a certificate that does not
     * parse.
     */
    private String samlEntityID = "";
    // Allowed clock difference to the identity provider, in seconds.
    private int samlTimeSkew;
    private boolean samlStopSSO;
    private boolean samlEnableEndpoints;
    private boolean samlIgnoreLogin;
    private boolean samlExcludeSD;
    private boolean samlParseUsername;
    private boolean samlSignSPLoginRequest;
    private boolean samlSignSPLogoutRequest;
    private boolean samlSignSPLogoutResponse;
    private boolean samlEncryptAssertions;
    private String samlParsePattern = "";
    private String samlUsernameExpression = "";
    // i18n keys until SAMLStorage resolves them for the default data.
    private String samlLoginButtonText = "easysso.saml.login.button.text";
    private String samlFailureContactText = "easysso.saml.failure.contact.text";
    private String samlRedirectMessageText = "easysso.saml.login.redirect.text";
    private String samlExcludes = "";
    /**
     * Written under the key samlLoginNotPossible, without the Action suffix.
     */
    private String samlLoginNotPossibleAction = "hidden";
    private boolean samlRemovePasswordField;
    private String samlLoginPlacement = "above";
    private String samlLoginLookFeel = "highlighted_blue";
    /**
     * Only these two PEM texts reach toJSON; the Java objects below are rebuilt from them by the
     * value setters.
     */
    private String spCertificateValue = "";
    private String privateKeyValue = "";
    private X509Certificate spCertificate;
    /**
     * Null while privateKeyValue is blank or does not parse.
     */
    private PrivateKey privateKey;
    /**
     * Set only through setPublicKey and never stored, so after the entity is rebuilt from JSON it
     * is null and getPublicKey falls back to the certificate.
     */
    private PublicKey publicKey;

    /**
     * The identity provider's URL for the message type under the binding configured for it: the
     * login binding for login messages, the logout binding for logout messages. Null when the
     * binding is DISABLED.
     */
    public String getBindURL(SAMLType samlType) {
        // Only LOGIN_REQUEST and LOGIN_RESPONSE count as login; any other type, null included,
        // takes the logout binding and logout URLs.
        boolean login = samlType == SAMLType.LOGIN_REQUEST || samlType == SAMLType.LOGIN_RESPONSE;
        BindingType bindingType = login ? samlLoginBindingType : samlLogoutBindingType;
        // Example: with the login binding REDIRECT and the logout binding POST, a LOGIN_REQUEST
        // gets samlRedirectBindingURL and a LOGOUT_REQUEST gets samlLogoutPostURL.
        if (bindingType == BindingType.POST) {
            return login ? samlPostBindingURL : samlLogoutPostURL;
        }
        if (bindingType == BindingType.REDIRECT) {
            return login ? samlRedirectBindingURL : samlLogoutRedirectURL;
        }
        // DISABLED ends here, and so does a binding set to null through its setter.
        return null;
    }

    /**
     * One credential for each configured identity provider certificate that parses; the others are
     * logged and left out.
     */
    public List<Credential> getValidators() {
        // A fresh list on each call, in the order of samlX509Cert; with no certificates configured
        // it is empty.
        List<Credential> validators = new ArrayList<>();
        for (String certificate : samlX509Cert) {
            // The catch is inside the loop, so one certificate that does not parse drops only
            // itself and the rest are still used.
            try {
                validators.add(new BasicX509Credential(parseCertificate(certificate)));
            } catch (Exception e) {
                log.warn("Can't read an IdP certificate of entity " + samlEntityID, e);
            }
        }
        return validators;
    }

    public JSONObject toJSON() {
        // Keys mostly match field names; the exceptions are samlDisplayButton, samlDefaultGroup,
        // samlLoginNotPossible, samlSPCertificate, samlPrivateKey and the two black-list keys.
        JSONObject idp = new JSONObject();
        idp.put("samlAllow", String.valueOf(samlAllow));
        // An empty range list joins to "", so a filter with no entries is stored as an empty
        // string.
        idp.put("samlIPFilter", String.join(",", samlIPFilter.getRangeParsedWhiteList()));
        idp.put("samlBlackListIPFilter", String.join(",", samlIPFilter.getRangeParsedBlackList()));
        idp.put("samlEPIPFilter", String.join(",", samlEPIPFilter.getRangeParsedWhiteList()));
        idp.put("samlEPBlackListIPFilter", String.join(",", samlEPIPFilter.getRangeParsedBlackList()));
        JSONArray certificates = new JSONArray();
        // The certificates stay a JSON array of PEM strings, one element per entry, in list order.
        samlX509Cert.forEach(certificates::put);
        idp.put("samlX509Cert", certificates);
        idp.put("samlDisplayButton", String.valueOf(samlLoginButton));
        idp.put("samlCreateUser", String.valueOf(samlCreateUser));
        idp.put("samlUseDefaultGroupNewUser", String.valueOf(samlUseDefaultGroupNewUser));
        idp.put("samlUseGroups", String.valueOf(samlUseGroups));
        idp.put("samlUseDefaultGroupExistingUser", String.valueOf(samlUseDefaultGroupExistingUser));
        idp.put("samlSyncGroups", String.valueOf(samlSyncGroups));
        idp.put("samlCreateGroups", String.valueOf(samlCreateGroups));
        idp.put("samlIgnoreGroups", samlIgnoreGroups);
        idp.put("samlDefaultGroup", samlDefaultGroups);
        idp.put("samlPostBindingURL", samlPostBindingURL);
        idp.put("samlRedirectBindingURL", samlRedirectBindingURL);
        idp.put("samlLogoutPostURL", samlLogoutPostURL);
        idp.put("samlLogoutRedirectURL", samlLogoutRedirectURL);
        idp.put("samlLogoutRequestSignature", String.valueOf(samlLogoutRequestSignature));
        idp.put("samlLogoutResponseSignature", String.valueOf(samlLogoutResponseSignature));
        // name() needs a non-null binding: both binding types must be set before this is called.
        idp.put("samlLoginBindingType", samlLoginBindingType.name());
        idp.put("samlLogoutBindingType", samlLogoutBindingType.name());
        idp.put("samlMetadata", samlMetadata);
        idp.put("samlUIDAttribute", samlUIDAttribute);
        idp.put("samlEmailAttribute", samlEmailAttribute);
        idp.put("samlFullNameAttribute", samlFullNameAttribute);
        idp.put("samlFirstNameAttribute", samlFirstNameAttribute);
        idp.put("samlLastNameAttribute", samlLastNameAttribute);
        idp.put("samlGroupsAttribute", samlGroupsAttribute);
        idp.put("samlUpdateEmailAttribute", String.valueOf(samlUpdateEmailAttribute));
        idp.put("samlUpdateFullNameAttribute", String.valueOf(samlUpdateFullNameAttribute));
        idp.put("samlEntityID", samlEntityID);
        idp.put("samlTimeSkew", samlTimeSkew);
        idp.put("samlStopSSO", String.valueOf(samlStopSSO));
        idp.put("samlEnableEndpoints", String.valueOf(samlEnableEndpoints));
        idp.put("samlIgnoreLogin", String.valueOf(samlIgnoreLogin));
        idp.put("samlExcludeSD", String.valueOf(samlExcludeSD));
        idp.put("samlParseUsername", String.valueOf(samlParseUsername));
        idp.put("samlSignSPLoginRequest", String.valueOf(samlSignSPLoginRequest));
        idp.put("samlSignSPLogoutRequest", String.valueOf(samlSignSPLogoutRequest));
        idp.put("samlSignSPLogoutResponse", String.valueOf(samlSignSPLogoutResponse));
        idp.put("samlEncryptAssertions", String.valueOf(samlEncryptAssertions));
        idp.put("samlParsePattern", samlParsePattern);
        idp.put("samlUsernameExpression", samlUsernameExpression);
        idp.put("samlLoginButtonText", samlLoginButtonText);
        idp.put("samlFailureContactText", samlFailureContactText);
        idp.put("samlRedirectMessageText", samlRedirectMessageText);
        idp.put("samlExcludes", samlExcludes);
        idp.put("samlLoginNotPossible", samlLoginNotPossibleAction);
        idp.put("samlRemovePasswordField", String.valueOf(samlRemovePasswordField));
        idp.put("samlLoginPlacement", samlLoginPlacement);
        idp.put("samlLoginLookFeel", samlLoginLookFeel);
        // The PEM text is stored, not the certificate object, so a certificate set through
        // setSPCertificate is kept only if its encoding succeeded.
        idp.put("samlSPCertificate", spCertificateValue);
        idp.put("samlPrivateKey", privateKeyValue);
        return idp;
    }

    // PEM text with or without its BEGIN/END lines; the body is Base64 of the DER bytes.
    private static byte[] decodePEM(String pem) {
        // The MIME decoder ignores line breaks and other characters outside the Base64 alphabet,
        // so PEM bodies wrapped at any line length decode.
        return Base64.getMimeDecoder().decode(SAMLUtilities.removePEMHeaders(pem));
    }

    private static X509Certificate parseCertificate(String pem) throws Exception {
        // generateCertificate returns the general Certificate type; the X.509 factory yields
        // X509Certificate, hence the cast.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(decodePEM(pem)));
    }

    /**
     * Reads a PKCS#8 RSA key, or a PKCS#1 one (what OpenSSL writes under "RSA PRIVATE KEY").
     */
    private static PrivateKey parsePrivateKey(String pem) throws Exception {
        byte[] der = decodePEM(pem);
        // PKCS#8 is tried first because that is what the plain KeyFactory accepts directly.
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        } catch (Exception e) {
            // Wraps PKCS#1 bytes in a PrivateKeyInfo with the rsaEncryption identifier and NULL
            // parameters, which is the PKCS#8 form of the same key; bytes that are neither form
            // make RSAPrivateKey.getInstance throw, and the caller logs it.
            PrivateKeyInfo keyInfo = new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), RSAPrivateKey.getInstance(der));
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyInfo.getEncoded()));
        }
    }

    private static String encodePEM(String headerName, byte[] der) {
        // The MIME encoder breaks the Base64 body into 76-character lines separated by CRLF.
        return SAMLUtilities.addPEMHeaders(headerName, Base64.getMimeEncoder().encodeToString(der));
    }

    // Group names from the text as entered; blank names are dropped.
    private static Collection<String> parseGroups(String groups) {
        // Example: if parseStringArray yields " a", " " and "b", trimming gives "a", "" and "b",
        // and the filter leaves a and b.
        return Arrays.stream(SAMLUtilities.parseStringArray(groups)).map(String::trim)
                .filter(StringUtils::isNotEmpty).collect(Collectors.toList());
    }

    public String getSPCertificateValue() {
        return spCertificateValue;
    }

    /**
     * Also reads the certificate object; text that does not parse leaves it null.
     */
    public void setSPCertificateValue(String spCertificateValue) {
        // The text is stored even when it fails to parse, so toJSON writes back what was entered.
        this.spCertificateValue = spCertificateValue;
        // Cleared first so that a blank or unreadable new value does not leave the previous
        // certificate in force.
        this.spCertificate = null;
        if (StringUtils.isNotBlank(spCertificateValue)) {
            try {
                this.spCertificate = parseCertificate(spCertificateValue);
            } catch (Exception e) {
                log.warn("Can't read the SP certificate", e);
            }
        }
    }

    public X509Certificate getSPCertificate() {
        return spCertificate;
    }

    public void setSPCertificate(X509Certificate spCertificate) {
        this.spCertificate = spCertificate;
        try {
            // If encoding fails, the warning is logged and spCertificateValue keeps its earlier
            // text while the object has already changed.
            this.spCertificateValue = encodePEM(SAMLUtilities.CERTIFICATE, spCertificate.getEncoded());
        } catch (Exception e) {
            log.warn("Can't encode the SP certificate", e);
        }
    }

    public String getPrivateKeyValue() {
        return privateKeyValue;
    }

    /**
     * Also reads the key object; text that does not parse leaves it null.
     */
    public void setPrivateKeyValue(String privateKeyValue) {
        this.privateKeyValue = privateKeyValue;
        // Cleared for the same reason as in setSPCertificateValue: a failed or blank value must
        // not leave an older key behind.
        this.privateKey = null;
        if (StringUtils.isNotBlank(privateKeyValue)) {
            try {
                this.privateKey = parsePrivateKey(privateKeyValue);
            } catch (Exception e) {
                log.warn("Can't read the SP private key", e);
            }
        }
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * The key's PKCS#8 encoding becomes the stored value.
     */
    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
        // The key must be non-null: unlike setSPCertificate, this setter catches no failure.
        this.privateKeyValue = encodePEM(SAMLUtilities.PRIVATE_KEY, privateKey.getEncoded());
    }

    /**
     * The key set last, or else the SP certificate's public key (the stored data keeps no public
     * key of its own).
     */
    public PublicKey getPublicKey() {
        // Example: with setPublicKey never called and a certificate set, the certificate's key
        // comes back; after setPublicKey(k) it is k; after setPublicKey(null) it falls back to the
        // certificate again.
        if (publicKey == null && spCertificate != null) {
            return spCertificate.getPublicKey();
        }
        return publicKey;
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public void setSamlX509Cert(List<String> samlX509Cert) {
        // Keeps the caller's list itself, so later changes to that list show in getValidators and
        // toJSON.
        this.samlX509Cert = samlX509Cert;
    }

    public Collection<String> getSamlDefaultGroups() {
        // Parsed anew from the stored text on each call, while the setter takes the raw text;
        // blank input gives an empty collection.
        return parseGroups(samlDefaultGroups);
    }

    public void setSamlDefaultGroups(String samlDefaultGroups) {
        this.samlDefaultGroups = samlDefaultGroups;
    }

    public Collection<String> getSamlIgnoreGroups() {
        // Same parsing as getSamlDefaultGroups, over the ignore list.
        return parseGroups(samlIgnoreGroups);
    }

    public void setSamlIgnoreGroups(String samlIgnoreGroups) {
        this.samlIgnoreGroups = samlIgnoreGroups;
    }

    public IPFilterData getSamlIPFilter() {
        // Returns the held object, so changes made through it appear in the next toJSON.
        return samlIPFilter;
    }

    public void setSamlIPFilter(IPFilterData samlIPFilter) {
        this.samlIPFilter = samlIPFilter;
    }

    public IPFilterData getSamlEPIPFilter() {
        // Returns the held object, as getSamlIPFilter does.
        return samlEPIPFilter;
    }

    public void setSamlEPIPFilter(IPFilterData samlEPIPFilter) {
        this.samlEPIPFilter = samlEPIPFilter;
    }

    public BindingType getSamlLoginBindingType() {
        return samlLoginBindingType;
    }

    /**
     * A null here makes getBindURL return null for login messages and makes toJSON fail on name().
     */
    public void setSamlLoginBindingType(BindingType samlLoginBindingType) {
        this.samlLoginBindingType = samlLoginBindingType;
    }

    public BindingType getSamlLogoutBindingType() {
        return samlLogoutBindingType;
    }

    /**
     * The same holds for logout messages.
     */
    public void setSamlLogoutBindingType(BindingType samlLogoutBindingType) {
        this.samlLogoutBindingType = samlLogoutBindingType;
    }

    public String getSamlEmailAttribute() {
        return samlEmailAttribute;
    }

    public void setSamlEmailAttribute(String samlEmailAttribute) {
        this.samlEmailAttribute = samlEmailAttribute;
    }

    public String getSamlEntityID() {
        return samlEntityID;
    }

    public void setSamlEntityID(String samlEntityID) {
        this.samlEntityID = samlEntityID;
    }

    public String getSamlExcludes() {
        return samlExcludes;
    }

    public void setSamlExcludes(String samlExcludes) {
        this.samlExcludes = samlExcludes;
    }

    public String getSamlFailureContactText() {
        return samlFailureContactText;
    }

    public void setSamlFailureContactText(String samlFailureContactText) {
        this.samlFailureContactText = samlFailureContactText;
    }

    public String getSamlFirstNameAttribute() {
        return samlFirstNameAttribute;
    }

    public void setSamlFirstNameAttribute(String samlFirstNameAttribute) {
        this.samlFirstNameAttribute = samlFirstNameAttribute;
    }

    public String getSamlFullNameAttribute() {
        return samlFullNameAttribute;
    }

    public void setSamlFullNameAttribute(String samlFullNameAttribute) {
        this.samlFullNameAttribute = samlFullNameAttribute;
    }

    public String getSamlGroupsAttribute() {
        return samlGroupsAttribute;
    }

    public void setSamlGroupsAttribute(String samlGroupsAttribute) {
        this.samlGroupsAttribute = samlGroupsAttribute;
    }

    public String getSamlLastNameAttribute() {
        return samlLastNameAttribute;
    }

    public void setSamlLastNameAttribute(String samlLastNameAttribute) {
        this.samlLastNameAttribute = samlLastNameAttribute;
    }

    public String getSamlLoginButtonText() {
        return samlLoginButtonText;
    }

    public void setSamlLoginButtonText(String samlLoginButtonText) {
        this.samlLoginButtonText = samlLoginButtonText;
    }

    /**
     * Stored as entered; no code in this class compiles or checks it.
     */
    public String getSamlParsePattern() {
        return samlParsePattern;
    }

    public void setSamlParsePattern(String samlParsePattern) {
        this.samlParsePattern = samlParsePattern;
    }

    public String getSamlRedirectMessageText() {
        return samlRedirectMessageText;
    }

    public void setSamlRedirectMessageText(String samlRedirectMessageText) {
        this.samlRedirectMessageText = samlRedirectMessageText;
    }

    /**
     * Stored as entered, like the other attribute names; no code in this class checks that the
     * identity provider sends it.
     */
    public String getSamlUIDAttribute() {
        return samlUIDAttribute;
    }

    public void setSamlUIDAttribute(String samlUIDAttribute) {
        this.samlUIDAttribute = samlUIDAttribute;
    }

    public String getSamlUsernameExpression() {
        return samlUsernameExpression;
    }

    public void setSamlUsernameExpression(String samlUsernameExpression) {
        this.samlUsernameExpression = samlUsernameExpression;
    }

    public boolean isSamlAllow() {
        return samlAllow;
    }

    public void setSamlAllow(boolean samlAllow) {
        this.samlAllow = samlAllow;
    }

    public boolean isSamlCreateGroups() {
        return samlCreateGroups;
    }

    public void setSamlCreateGroups(boolean samlCreateGroups) {
        this.samlCreateGroups = samlCreateGroups;
    }

    public boolean isSamlCreateUser() {
        return samlCreateUser;
    }

    public void setSamlCreateUser(boolean samlCreateUser) {
        this.samlCreateUser = samlCreateUser;
    }

    public boolean isSamlEnableEndpoints() {
        return samlEnableEndpoints;
    }

    public void setSamlEnableEndpoints(boolean samlEnableEndpoints) {
        this.samlEnableEndpoints = samlEnableEndpoints;
    }

    public boolean isSamlEncryptAssertions() {
        return samlEncryptAssertions;
    }

    public void setSamlEncryptAssertions(boolean samlEncryptAssertions) {
        this.samlEncryptAssertions = samlEncryptAssertions;
    }

    public boolean isSamlExcludeSD() {
        return samlExcludeSD;
    }

    public void setSamlExcludeSD(boolean samlExcludeSD) {
        this.samlExcludeSD = samlExcludeSD;
    }

    public boolean isSamlIgnoreLogin() {
        return samlIgnoreLogin;
    }

    public void setSamlIgnoreLogin(boolean samlIgnoreLogin) {
        this.samlIgnoreLogin = samlIgnoreLogin;
    }

    public boolean isSamlLoginButton() {
        return samlLoginButton;
    }

    public void setSamlLoginButton(boolean samlLoginButton) {
        this.samlLoginButton = samlLoginButton;
    }

    public boolean isSamlParseUsername() {
        return samlParseUsername;
    }

    public void setSamlParseUsername(boolean samlParseUsername) {
        this.samlParseUsername = samlParseUsername;
    }

    public boolean isSamlSignSPLoginRequest() {
        return samlSignSPLoginRequest;
    }

    public void setSamlSignSPLoginRequest(boolean samlSignSPLoginRequest) {
        this.samlSignSPLoginRequest = samlSignSPLoginRequest;
    }

    public boolean isSamlSignSPLogoutRequest() {
        return samlSignSPLogoutRequest;
    }

    public void setSamlSignSPLogoutRequest(boolean samlSignSPLogoutRequest) {
        this.samlSignSPLogoutRequest = samlSignSPLogoutRequest;
    }

    public boolean isSamlSignSPLogoutResponse() {
        return samlSignSPLogoutResponse;
    }

    public void setSamlSignSPLogoutResponse(boolean samlSignSPLogoutResponse) {
        this.samlSignSPLogoutResponse = samlSignSPLogoutResponse;
    }

    /**
     * Whether logout requests from the identity provider must be signed.
     */
    public boolean isSamlLogoutRequestSignature() {
        return samlLogoutRequestSignature;
    }

    public void setSamlLogoutRequestSignature(boolean samlLogoutRequestSignature) {
        this.samlLogoutRequestSignature = samlLogoutRequestSignature;
    }

    /**
     * Whether logout responses from the identity provider must be signed.
     */
    public boolean isSamlLogoutResponseSignature() {
        return samlLogoutResponseSignature;
    }

    public void setSamlLogoutResponseSignature(boolean samlLogoutResponseSignature) {
        this.samlLogoutResponseSignature = samlLogoutResponseSignature;
    }

    public boolean isSamlStopSSO() {
        return samlStopSSO;
    }

    public void setSamlStopSSO(boolean samlStopSSO) {
        this.samlStopSSO = samlStopSSO;
    }

    public boolean isSamlSyncGroups() {
        return samlSyncGroups;
    }

    public void setSamlSyncGroups(boolean samlSyncGroups) {
        this.samlSyncGroups = samlSyncGroups;
    }

    public boolean isSamlUpdateEmailAttribute() {
        return samlUpdateEmailAttribute;
    }

    public void setSamlUpdateEmailAttribute(boolean samlUpdateEmailAttribute) {
        this.samlUpdateEmailAttribute = samlUpdateEmailAttribute;
    }

    public boolean isSamlUpdateFullNameAttribute() {
        return samlUpdateFullNameAttribute;
    }

    public void setSamlUpdateFullNameAttribute(boolean samlUpdateFullNameAttribute) {
        this.samlUpdateFullNameAttribute = samlUpdateFullNameAttribute;
    }

    public boolean isSamlUseDefaultGroupExistingUser() {
        return samlUseDefaultGroupExistingUser;
    }

    public void setSamlUseDefaultGroupExistingUser(boolean samlUseDefaultGroupExistingUser) {
        this.samlUseDefaultGroupExistingUser = samlUseDefaultGroupExistingUser;
    }

    public boolean isSamlUseDefaultGroupNewUser() {
        return samlUseDefaultGroupNewUser;
    }

    public void setSamlUseDefaultGroupNewUser(boolean samlUseDefaultGroupNewUser) {
        this.samlUseDefaultGroupNewUser = samlUseDefaultGroupNewUser;
    }

    public boolean isSamlUseGroups() {
        return samlUseGroups;
    }

    public void setSamlUseGroups(boolean samlUseGroups) {
        this.samlUseGroups = samlUseGroups;
    }

    /**
     * No setting stores this, so RelayState targets outside the application are never taken from
     * the host's outbound whitelist.
     */
    public boolean isUseSystemWhitelist() {
        return false;
    }

    public int getSamlTimeSkew() {
        return samlTimeSkew;
    }

    /**
     * Seconds; toJSON writes the number unchanged.
     */
    public void setSamlTimeSkew(int samlTimeSkew) {
        this.samlTimeSkew = samlTimeSkew;
    }

    /**
     * This and the next setters have no getter in the class; toJSON is the only place that reads
     * the look-and-feel, placement, not-possible action, metadata and password-field values.
     */
    public void setSamlLoginLookFeel(String samlLoginLookFeel) {
        this.samlLoginLookFeel = samlLoginLookFeel;
    }

    public void setSamlLoginNotPossibleAction(String samlLoginNotPossibleAction) {
        this.samlLoginNotPossibleAction = samlLoginNotPossibleAction;
    }

    public void setSamlLoginPlacement(String samlLoginPlacement) {
        this.samlLoginPlacement = samlLoginPlacement;
    }

    /**
     * Read by getBindURL when the logout binding is POST.
     */
    public void setSamlLogoutPostURL(String samlLogoutPostURL) {
        this.samlLogoutPostURL = samlLogoutPostURL;
    }

    /**
     * Read by getBindURL when the logout binding is REDIRECT.
     */
    public void setSamlLogoutRedirectURL(String samlLogoutRedirectURL) {
        this.samlLogoutRedirectURL = samlLogoutRedirectURL;
    }

    public void setSamlMetadata(String samlMetadata) {
        this.samlMetadata = samlMetadata;
    }

    /**
     * Read by getBindURL when the login binding is POST.
     */
    public void setSamlPostBindingURL(String samlPostBindingURL) {
        this.samlPostBindingURL = samlPostBindingURL;
    }

    /**
     * Read by getBindURL when the login binding is REDIRECT.
     */
    public void setSamlRedirectBindingURL(String samlRedirectBindingURL) {
        this.samlRedirectBindingURL = samlRedirectBindingURL;
    }

    /**
     * Written by toJSON as text under samlRemovePasswordField.
     */
    public void setSamlRemovePasswordField(boolean samlRemovePasswordField) {
        this.samlRemovePasswordField = samlRemovePasswordField;
    }
}
