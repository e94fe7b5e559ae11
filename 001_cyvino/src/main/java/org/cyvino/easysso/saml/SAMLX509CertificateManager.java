/*
 * Creates RSA certificates for a SAML entity, checks certificate validity windows, decrypts
 * encrypted SAML assertions with a key pair, and writes an SP certificate and key into every IdP
 * entry of the stored JSON configuration. The three-argument decrypt uses the static cached
 * resolver. When no resolver is cached or decryption fails, updateResolver tests the inline
 * resolver and then the retrieval-method resolver, caching the first that succeeds. The
 * four-argument decrypt does the actual decryption in every path. The cached resolver is static,
 * so all calls in the JVM share it.
 */
package org.cyvino.easysso.saml;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.EncryptedAssertion;
import org.opensaml.saml.saml2.encryption.Decrypter;
import org.opensaml.xmlsec.encryption.support.AbstractEncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.DecryptionException;
import org.opensaml.xmlsec.encryption.support.InlineEncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.SimpleRetrievalMethodEncryptedKeyResolver;

/**
 * Contains methods for using certificates, including generating certificates and validating expiry dates.
 *
 */
public class SAMLX509CertificateManager {

    private static final Logger log = Logger.getLogger(SAMLX509CertificateManager.class);
    /**
     * Every generated certificate carries this fixed issuer name, while the subject comes from the
     * caller; the certificate is signed with its own new private key.
     */
    private static final X509Name X509ISSUER = new X509Name("O=CyviNo Initiative Group Limited");
    /**
     * Null until updateResolver succeeds once; later decrypt calls reuse it and replace it after a
     * failure.
     */
    private static AbstractEncryptedKeyResolver resolver;

    /**
     * @param samlEntity the SAML entity participating in the TLS handshake/exchange that is being created.
     * @param subject the eid or username of the current user applied to the subject of the certificate.
     * @return X509Certificate
     * @throws NoSuchAlgorithmException
     * @throws CertificateEncodingException
     * @throws SignatureException
     * @throws InvalidKeyException
     */
    public static X509Certificate generateCertificate(SAMLEntity samlEntity, String subject) throws NoSuchAlgorithmException, CertificateEncodingException, SignatureException, InvalidKeyException{
        // Each call makes a new 2048-bit RSA pair. Both keys and the signed certificate are stored
        // on samlEntity as side effects, and the certificate is also returned.
        KeyPairGenerator pairGenerator = KeyPairGenerator.getInstance("RSA");
        pairGenerator.initialize(2048, SecureRandom.getInstance("SHA1PRNG"));
        KeyPair keyPair = pairGenerator.generateKeyPair();
        PrivateKey privateKey = keyPair.getPrivate();
        PublicKey publicKey = keyPair.getPublic();
        X509Name x509Subject = new X509Name("CN=" + subject);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey);
        // 64 random bits give a non-negative serial between 0 and 2^64-1.
        BigInteger serialNumber = new BigInteger(64, new SecureRandom());
        Date notBefore = new Date();
        // valid for 365 days
        Date notAfter = new Date(System.currentTimeMillis() + 31536000000L);
        X509V3CertificateGenerator v3CertGen = new X509V3CertificateGenerator();
        v3CertGen.setSubjectDN(x509Subject);
        v3CertGen.setSerialNumber(serialNumber);
        v3CertGen.setNotAfter(notAfter);
        v3CertGen.setNotBefore(notBefore);
        v3CertGen.setIssuerDN(X509ISSUER);
        v3CertGen.setPublicKey(publicKey);
        v3CertGen.setSignatureAlgorithm("SHA256withRSA");
        // The keys are set on the entity before generate runs, so if generate throws, the entity
        // holds the new keys but still its previous certificate.
        samlEntity.setPrivateKey(privateKey);
        samlEntity.setPublicKey(publicKey);
        X509Certificate certificate = v3CertGen.generate(privateKey);
        samlEntity.setSPCertificate(certificate);
        return certificate;
    }

    /**
     * Checks whether the current date lies outside the validity period of the certificate.
     *
     * @param certificate instance of X509Certificate
     * @return True if the certificate is expired or not yet valid.
     */
    public static boolean isCertificateExpired(@Nonnull X509Certificate certificate) {
        Date currentDate = new Date();
        // after and before are strict, so the exact notBefore and notAfter instants still count as
        // valid; only times outside that window return true.
        if (currentDate.after(certificate.getNotAfter()) || currentDate.before(certificate.getNotBefore())) {
            log.warn("The certificate is expired");
            return true;
        }
        return false;
    }

    /**
     * Uses resolver and key pair to decrypt an encrypted assertion.
     *
     * @param encryptedAssertion EncryptedAssertion
     * @param publicKey PublicKey
     * @param privateKey PrivateKey
     * @return decrypted Assertion
     * @throws DecryptionException Potential exception
     */
    public static Assertion decrypt(EncryptedAssertion encryptedAssertion, PublicKey publicKey, PrivateKey privateKey) throws DecryptionException {
        // The first use probes for a resolver. Later uses try the cached one and re-probe once on
        // failure; an exception from the retry reaches the caller.
        if (resolver == null) {
            return updateResolverAndDecrypt(encryptedAssertion, publicKey, privateKey);
        } else {
            try {
                return decrypt(encryptedAssertion, publicKey, privateKey, resolver);
            } catch (DecryptionException decryptionException) {
                log.warn("Unable to decrypt with existing resolver, attempting to update resolver and return decrypted assertion");
                return updateResolverAndDecrypt(encryptedAssertion, publicKey, privateKey);
            }
        }
    }

    /**
     * The Decrypter gets no data-key resolver, a key-encryption credential resolver built from the
     * pair, and the given encrypted-key resolver. Rooting the result in a new document detaches
     * the assertion from the encrypted message's DOM.
     */
    public static Assertion decrypt(EncryptedAssertion encryptedAssertion, PublicKey publicKey, PrivateKey privateKey, AbstractEncryptedKeyResolver resolver) throws DecryptionException {
        EasySSOKeyInfoCredentialResolver easySSOKeyInfoCredentialResolver = new EasySSOKeyInfoCredentialResolver(publicKey, privateKey);
        Decrypter decrypter = new Decrypter(null, easySSOKeyInfoCredentialResolver, resolver);
        decrypter.setRootInNewDocument(true);
        return decrypter.decrypt(encryptedAssertion);
    }

    /**
     * Runs each resolver if a assertion fails to decrypt.
     *
     * @param encryptedAssertion EncryptedAssertion
     * @param publicKey PublicKey
     * @param privateKey PrivateKey
     * @return decrypted Assertion
     * @throws DecryptionException Potential exception
     */
    public static Assertion updateResolverAndDecrypt(EncryptedAssertion encryptedAssertion, PublicKey publicKey, PrivateKey privateKey) throws DecryptionException {
        // If neither probe succeeds, the cached resolver keeps its old value (null on first use),
        // and this decrypt runs with it.
        updateResolver(encryptedAssertion, publicKey, privateKey);
        return decrypt(encryptedAssertion, publicKey, privateKey, resolver);
    }

    /**
     * The probe order is an inline EncryptedKey first, then a RetrievalMethod reference. Each
     * probe is a full decryption whose result is discarded, so a successful update costs one extra
     * decryption.
     */
    public static void updateResolver(EncryptedAssertion encryptedAssertion, PublicKey publicKey, PrivateKey privateKey) {
        try {
            AbstractEncryptedKeyResolver inlineEncryptedKeyResolver = new InlineEncryptedKeyResolver();
            decrypt(encryptedAssertion, publicKey, privateKey, inlineEncryptedKeyResolver);
            resolver = inlineEncryptedKeyResolver;
            log.debug("InlineEncryptedKeyResolver set as encryption resolver");
            return;
        } catch (DecryptionException decryptionException) {
            log.warn("InlineEncryptedKeyResolver failed to decrypt assertion");
        }
        try {
            AbstractEncryptedKeyResolver simpleRetrievalMethodEncryptedKeyResolver = new SimpleRetrievalMethodEncryptedKeyResolver();
            decrypt(encryptedAssertion, publicKey, privateKey, simpleRetrievalMethodEncryptedKeyResolver);
            resolver = simpleRetrievalMethodEncryptedKeyResolver;
            log.debug("SimpleRetrievalMethodEncryptedKeyResolver set as encryption resolver");
            return;
        } catch (DecryptionException decryptionException) {
            log.warn("SimpleRetrievalMethodEncryptedKeyResolver failed to decrypt assertion");
        }
        //Finish as default resolver is not updated
        log.error("No encryption resolver has been able to decrypt the encrypted assertion");
    }

    public static void saveCertificate(SAMLStorage samlStorage, String certKey, String privKey) throws Exception {
        // Empty values are only logged; the method carries on and writes them into every IdP
        // entry.
        if (StringUtils.isEmpty(certKey)) {
            log.warn("Upload SP Signing certificate key is empty");
        }
        if (StringUtils.isEmpty(privKey)) {
            log.warn("SP Signing private key is empty");
        }
        String stored = samlStorage.getFromDatabaseWithSensitiveData();
        // Nothing stored yet: the default data is saved first, and if that fails with
        // SAMLParserException only a log entry follows, while stored keeps its empty value.
        if (stored == null || stored.isEmpty()) {
            try {
                stored = samlStorage.getDefaultUnparsedData();
                samlStorage.putIntoDatabase(stored);
            } catch (SAMLParserException e) {
                log.error("Failed to put default saml data into database");
            }
        }
        log.debug("Attempting to update database entry with new keys");
        //update object
        JSONObject job = new JSONObject(stored);
        // Every element of "idps" gets the same certificate and key, overwriting earlier values.
        // An empty array writes the data back unchanged, and a missing "idps" key throws before
        // anything is saved.
        if (!job.has("idps")) {
            throw new Exception("no IdPs exist");
        } else {
            JSONArray idps = job.getJSONArray("idps");
            for (JSONObject idp : idps.objects()) {
                idp.put("samlSPCertificate", certKey);
                idp.put("samlPrivateKey", privKey);
            }
        }
        try {
            // The whole updated document replaces the stored one; a storage failure is logged and
            // rethrown as a plain Exception.
            samlStorage.putIntoDatabase(job.toString());
        } catch (SAMLParserException e) {
            log.error("Failed to update database", e);
            throw new Exception("Failed to update database");
        }
    }
}
