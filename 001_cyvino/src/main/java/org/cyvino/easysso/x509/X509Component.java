/*
 * Decides, for each request, whether a client certificate passed in a configured HTTP header logs
 * a user in; otherwise the request passes through or is stopped with 403. doFilter reads the
 * settings from storage on every call and runs fixed stages in order. It finds the header, decodes
 * it with parseHeader and then decodeCertificate, and checks the validity dates. It then checks
 * trust against the JVM default trust store through validateKeyChain and turns a subject DN
 * attribute into candidate usernames. When a stage fails, its require flag chooses between sending
 * 403 and continuing the chain without login.
 */
package org.cyvino.easysso.x509;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.advancedfilter.AdvancedFilterStorageComponent;
import org.cyvino.easysso.user.UserSearchComponent;

@Component
public class X509Component {

    private final Logger log = Logger.getLogger(X509Component.class);

    /**
     * Request attribute name under which a resolved username is passed to the login handling later
     * in the filter chain. doFilter sets it only when exactly one candidate is found.
     */
    public static final String X509_ATTRIBUTE_KEY = "org.cyvino.x509.username";

    /**
     * PEM marker that parseHeader looks for when the base64 text starts on the same line as the
     * marker.
     */
    private static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
    private static final String END_CERT = "-----END CERTIFICATE-----";

    private final AdvancedFilterStorageComponent advancedFilterStorageComponent;
    private final UserSearchComponent userSearchComponent;

    @Autowired
    public X509Component(AdvancedFilterStorageComponent advancedFilterStorageComponent, UserSearchComponent userSearchComponent) {

        this.advancedFilterStorageComponent = advancedFilterStorageComponent;
        this.userSearchComponent = userSearchComponent;
    }

    /**
     * Returns false both when no settings are stored and when they are stored with the flag off.
     */
    public boolean isX509Enabled()
    {
        X509Settings x509Settings = advancedFilterStorageComponent.getX509Settings();
        return x509Settings != null && x509Settings.isX509enabled();
    }

    /**
     * Every path ends in one of three ways. It can send 403 and return without calling the chain.
     * It can set the username, call the chain itself and return. Or it falls through to the single
     * chain call at the end with no attribute set. The chain therefore runs at most once per
     * request.
     */
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

        // Fetched on every call rather than held in a field, so each request sees whatever the
        // storage component returns at that moment.
        X509Settings x509Settings = advancedFilterStorageComponent.getX509Settings();

        if (x509Settings != null)
        {
            if (x509Settings.isX509enabled()) {

                // These casts assume an HTTP request and response; any other servlet type throws
                // ClassCastException here.
                HttpServletRequest hreq = (HttpServletRequest) servletRequest;
                HttpServletResponse hres = (HttpServletResponse) servletResponse;

                // read the certificate from the configured header, if a header name is configured
                String headerName = x509Settings.getHeaderName();
                // With no header name configured, the header counts as missing, so requireHeader
                // alone decides between 403 and passing through.
                if (headerName != null) {
                    String x509Header = hreq.getHeader(headerName);

                    if (x509Header != null) {
                        log.debug("X509 Certificate header is present in the request, starting validation");
                        X509Certificate cert = decodeCertificate(x509Header);

                        // continue only if the certificate could be decoded from the header value
                        if (cert != null) {
                            log.debug("Certificate decoded from header value successfully");
                            if (verifyValidity(cert)) {
                                log.debug("Certificate is valid, now checking trust");
                                if (verifyTrust(cert)) {
                                    log.debug("Certificate is trusted, now attempting to parse username");
                                    List<String> possibleUsernames = extractPossibleUsernames(cert, x509Settings);
                                    // Null means the DN lacked the attribute, the identity was
                                    // empty, or the identity type is not recognised. None of these
                                    // sends 403; the request continues without login.
                                    if (possibleUsernames != null) {
                                        // Two or more accounts matched, for example two sharing
                                        // one email. Only the exact value "reject" turns this into
                                        // 403; any other value falls through without login.
                                        if (possibleUsernames.size() > 1) {
                                            String actionForMultipleUsers = x509Settings.getActionForMulitpleUsers();
                                            if (actionForMultipleUsers.equals("reject")) {
                                                log.info("Rejecting request - Multiple users found with same " + x509Settings.getUserIdentityType());
                                                hres.sendError(HttpServletResponse.SC_FORBIDDEN);
                                                return;
                                            } else {
                                                log.info("Multiple users found with same " + x509Settings.getUserIdentityType() + " ignoring - not logging in");
                                            }
                                        } else if (possibleUsernames.size() > 0) {
                                            String username = possibleUsernames.get(0);
                                            // install the username into the request for the login handling further down the chain
                                            if (username != null) {
                                                servletRequest.setAttribute(X509_ATTRIBUTE_KEY, username);

                                                if (log.isDebugEnabled()) {
                                                    log.debug("installing X.509 username: " + username + " into request");
                                                }
                                                // Returning here stops the chain call at the end of
                                                // the method from running a second time.
                                                filterChain.doFilter(servletRequest, servletResponse);
                                                return;
                                            }
                                        }
                                    }
                                } else {
                                    // The date check passed, but no CA in the JVM store leads to
                                    // this certificate.
                                    if (x509Settings.isRequireTrusted()) {
                                        // not trusted and trusted certs required, so return 403
                                        log.debug("untrusted certificate, returning 403");
                                        hres.sendError(HttpServletResponse.SC_FORBIDDEN);
                                        return;
                                    } else {
                                        log.debug("untrusted certificate, ignoring - not logging in");
                                    }
                                }
                            } else {
                                // The certificate is expired or not yet valid, and trust is never
                                // checked in this case.
                                if (x509Settings.isRequireValid()) {
                                    // not valid and valid certs required, so return 403
                                    log.debug("invalid certificate, returning 403");
                                    hres.sendError(HttpServletResponse.SC_FORBIDDEN);
                                    return;
                                }
                                else
                                {
                                    log.debug("Invalid certificate, ignoring - not logging in");
                                }
                            }
                        } else {

                            // The header was present, but CertificateFactory could not parse its
                            // value.
                            if (x509Settings.isRequireDecode()) {
                                // not decoded and decoding required, so return 403
                                log.debug("could not decode, returning 403");
                                hres.sendError(HttpServletResponse.SC_FORBIDDEN);
                                return;
                            }
                            else {
                                log.debug("X509 certificate could not be decode from the header, ignoring, not logging in");
                            }
                        }
                    } else {
                        // A header name is configured, but the request does not carry that header.
                        if (x509Settings.isRequireHeader()) {
                            // we require header to be present, if it's not present and requireX509Header setting has been set, 403 now
                            log.debug("X.509 header is not present, returning 403");
                            hres.sendError(HttpServletResponse.SC_FORBIDDEN);
                            return;
                        }
                    }
                } else {
                    if (x509Settings.isRequireHeader()) {
                        // we require header to be present, if it's not present and requireX509Header setting has been set, 403 now
                        log.debug("X.509 header is not present, returning 403");
                        hres.sendError(HttpServletResponse.SC_FORBIDDEN);
                        return;
                    }
                }
            }
        }
        else
        {
            log.warn("X.509 Settings is null");
        }

        // Reached when X.509 is off, when settings are missing, or when a stage failed and its
        // require flag is off. The request proceeds without the username attribute.
        log.debug("Delegating to default chain");
        filterChain.doFilter(servletRequest, servletResponse);
    }

    /**
     * Normalises the header text with parseHeader, then lets the standard X.509 CertificateFactory
     * read it from a stream. A CertificateException is logged and becomes null, which doFilter
     * treats as a decode failure.
     */
    private X509Certificate decodeCertificate (String x509Header) {

        InputStream input = IOUtils.toInputStream(parseHeader(x509Header));

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(input);
        } catch (CertificateException e) {
            log.debug("Could not decode X.509 certificate", e);
            return null;
        }
    }



    /**
     * Builds a trust manager factory initialised with the JVM default trust store and takes the
     * accepted issuers of its first trust manager. It then asks validateKeyChain whether any of
     * those issuers leads to the certificate. Every checked exception ends in false, so a store
     * that cannot be loaded looks the same to doFilter as a certificate that does not chain.
     */
    protected boolean verifyTrust(X509Certificate cert)
    {
        if (log.isDebugEnabled())
        {
            log.debug("Verifying trust for cert with DN: "+ cert.getSubjectDN().getName());
        }

        try
        {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance (TrustManagerFactory.getDefaultAlgorithm());
            // Using null here initialises TMF with the default trust store.
            try {
                tmf.init((KeyStore) null);
            } catch (KeyStoreException e) {
                log.warn(e);
                return false;
            }

            // Only the first trust manager is consulted, and its accepted issuers serve as the
            // list of candidate CAs.
            X509TrustManager trustManager = (X509TrustManager) tmf.getTrustManagers()[0];

            X509Certificate[] caCerts = trustManager.getAcceptedIssuers();

            try
            {
                return validateKeyChain(cert, caCerts);
            }
            catch (CertificateException e)
            {
                log.debug(e);
                return false;
            }
            catch (InvalidAlgorithmParameterException e)
            {
                log.debug(e);
                return false;
            }
            catch (NoSuchProviderException e)
            {
                log.debug(e);
                return false;
            }
        }
        catch (NoSuchAlgorithmException e) {
            log.warn(e);
            return false;
        }
    }

    /**
     * Checks notBefore and notAfter against the current time. Either exception yields false;
     * returning normally means valid.
     */
    private boolean verifyValidity(X509Certificate cert)
    {

        try {
            cert.checkValidity();
            return true;
        } catch (CertificateExpiredException e) {
            log.debug(e);
        } catch (CertificateNotYetValidException e) {
            log.debug(e);
        }

        return false;
    }


    /**
     * Reads the configured attribute from the subject DN and optionally reshapes it with the
     * settings regex. It then resolves the value by identity type. "username" returns the value as
     * it is, without checking that the account exists. "email" and "fullName" go through the user
     * search, and any other type returns null. Example: DN "CN=alpha-42, OU=Staff" with field "CN"
     * gives "alpha-42". Regex "^(\w+)-\d+$" with expression "$1" rewrites it to "alpha". The same
     * regex with no expression keeps the whole match, "alpha-42".
     */
    public List<String> extractPossibleUsernames(X509Certificate cert, X509Settings x509Settings)
    {

        String dn = cert.getSubjectDN().getName();
        String identity = getDNAttribute(x509Settings.getUserIdentityField(), dn);
        // A missing attribute and an empty value are treated alike: there are no candidates, so
        // nobody is logged in.
        if (identity == null || identity.isEmpty())
        {
            return null;
        }

        Pattern identityRegex = x509Settings.getParsedUserIdentityRegex();

        if (identityRegex != null)
        {
            Matcher matcher = identityRegex.matcher(identity);

            String expression = x509Settings.getUsernameExpression();
            // With an expression, every match inside the identity is replaced by it. Text outside
            // the matches survives, and an identity with no match comes back unchanged.
            if (expression != null && !expression.isEmpty())
            {
                identity = matcher.replaceAll(expression);
            }
            else
            {
                // Without an expression, the first match replaces the identity; if nothing
                // matches, the full attribute value is kept.
                if (matcher.find())
                {
                    identity = matcher.group();
                }
            }
        }


        String identityType = x509Settings.getUserIdentityType();
        if (identity != null && identityType != null)
        {
            if (identityType.equals("username"))
            {
                return Collections.singletonList(identity);
            }
            else if (identityType.equals("email"))
            {
                return userSearchComponent.getUsersFromEmail(identity);
            }
            else if (identityType.equals("fullName"))
            {
                return userSearchComponent.getUsersFromFullName(identity);
            }
        }


        return null;

    }



    /**
     * Only the first BEGIN marker is examined. Example: "-----BEGIN CERTIFICATE-----ABCD..."
     * becomes "-----BEGIN CERTIFICATE-----\nABCD...". A value without the marker is only trimmed.
     */
    private String parseHeader(String header)
    {
        // certificates whose begin marker is not followed by a newline will not parse properly, so fix up here

        // check if begin cert start tag is followed by a newline, add the newline if not
        if (header.contains(BEGIN_CERT)) {
            int indexAfterBegin = header.indexOf(BEGIN_CERT) + BEGIN_CERT.length();
            char nextChar = header.charAt(indexAfterBegin);
            if (nextChar != '\r' && nextChar != '\n') {
                StringBuilder sb = new StringBuilder(header);
                sb.insert(indexAfterBegin, '\n');
                header = sb.toString();
            }
        }

        return header.trim();
    }


    /**
     * Parses the DN as an LDAP name and returns the value of the first RDN whose type matches,
     * ignoring case. LdapName lists RDNs starting from the rightmost one, so when there are two CN
     * entries, the one written last in the DN string wins. An unparseable DN, or a DN without the
     * attribute, gives null.
     */
    private String getDNAttribute(String attribute, String dn)
    {
        try {
            LdapName ldapName = new LdapName(dn);
            for (Rdn rdn: ldapName.getRdns())
            {
                if (rdn.getType().equalsIgnoreCase(attribute))
                {
                    return (String) rdn.getValue();
                }
            }
        } catch (InvalidNameException e) {
            log.debug("Invalid Subject DN", e);
        }

        return null;
    }


    /**
     * Validates if there is chain between client and any one of the CA's in it's
     * truststore file.
     *
     * @param client Client certificate
     * @param trustedCerts The Certificates of trust
     * @throws java.security.cert.CertificateException Any certificate related errors
     * @throws java.security.InvalidAlgorithmParameterException Any invalid alg-param errors
     * @throws java.security.NoSuchAlgorithmException Any invalid alg
     * @throws java.security.NoSuchProviderException In the absence of a JCE provider
     * @return boolean True if validated, otherwise false
     */
    public boolean validateKeyChain (X509Certificate client,
                                     X509Certificate... trustedCerts) throws CertificateException,
            InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            NoSuchProviderException
    {
        // Walks the trusted certificates from the last index to the first, trying only those whose
        // subject DN equals the client's issuer DN. Each try validates a one-certificate PKIX path
        // anchored at that CA. A self-signed CA ends the search; a CA that is not self-signed is
        // itself checked against the same list by recursion. Example: the client is issued by
        // Inter, and the store holds Inter (issued by Root) and a self-signed Root. Inter
        // validates the client, the recursion finds that Root validates Inter, and Root is
        // self-signed, so the result is true. An empty list returns false at once.
        boolean found = false;
        int i = trustedCerts.length;

        // Create the certificate factory and path validator
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        CertPathValidator validator = CertPathValidator.getInstance("PKIX");
        CertPath path = null;

        while (!found && i > 0)
        {
            // build the path to be validated
            TrustAnchor anchor = new TrustAnchor(trustedCerts[--i], null);
            Set anchors = Collections.singleton(anchor);
            List list = Arrays.asList(new Certificate[]{client});
            path = cf.generateCertPath(list);

            PKIXParameters params = new PKIXParameters(anchors);
            // With revocation off, validation checks only signatures, dates and constraints along
            // the path, and no CRL or OCSP lookup is made.
            params.setRevocationEnabled(false); // Disable CRLs

            // Only validate against a trusted CA whose subject matches the certificate's issuer
            if ( client.getIssuerDN().equals(trustedCerts[i].getSubjectDN()) )
            {
                try
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("Found CA: "
                                + trustedCerts[i].getSubjectDN().getName()
                                + " matching cert issuer, validating path");
                    }

                    validator.validate(path, params);
                    if (isSelfSigned(trustedCerts[i]))
                    {
                        found = true; // root signed the cert, we can stop now
                        if (log.isDebugEnabled())
                        {
                            log.debug("validating root"
                                    + trustedCerts[i].getSubjectX500Principal()
                                    .getName());
                        }
                    } else if (!client.equals(trustedCerts[i]))
                    {
                        // trusted cert not self-signed, and we are now validating the issuer
                        if (log.isDebugEnabled())
                        {
                            log.debug("validating via:"
                                    + trustedCerts[i].getSubjectX500Principal()
                                    .getName());
                        }
                        // The equality check above stops this call from recursing on its own
                        // arguments when the store holds the very certificate being checked. If
                        // the recursive call returns false, the loop keeps trying the remaining
                        // CAs.
                        found = validateKeyChain(trustedCerts[i], trustedCerts);
                    }
                }
                catch (CertPathValidatorException e)
                {
                    // not valid
                    if (log.isDebugEnabled())
                    {
                        log.debug("Path validation failed, continuing with validation attempt with remaining CA's");
                    }
                }
            }
        }

        if (!found && log.isDebugEnabled())
        {
            log.debug("Valid certificate, but not trusted by JVM");
        }
        return found;
    }


    /**
     * Checks if X.509 cert is root signed (assumes it is already valid)
     *
     * @param cert X.509 Cert being verified
     * @throws java.security.cert.CertificateException Any certificate related errors
     * @throws java.security.NoSuchAlgorithmException Any invalid alg
     * @throws java.security.NoSuchProviderException In the absence of a JCE provider
     * @return True if self-signed else false
     */
    public static boolean isSelfSigned (X509Certificate cert)
            throws CertificateException, NoSuchAlgorithmException,
            NoSuchProviderException
    {
        try
        {
            // Try to verify certificate signature with its own public key
            PublicKey key = cert.getPublicKey();
            // Only the signature is checked, not whether issuer and subject match. Signature and
            // key failures mean false. Other exceptions from verify propagate through
            // validateKeyChain up to verifyTrust.
            cert.verify(key);
            return true;
        }
        catch (SignatureException sigEx)
        {
            // Invalid signature --> not self-signed
            return false;
        }
        catch (InvalidKeyException keyEx)
        {
            // Invalid key --> not self-signed
            return false;
        }
    }
}
