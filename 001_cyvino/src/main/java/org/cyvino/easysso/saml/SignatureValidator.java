/*
 * Checks an XML signature against one credential; the work is OpenSAML's signature validation.
 */
package org.cyvino.easysso.saml;

import org.opensaml.security.credential.Credential;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureException;

public final class SignatureValidator {

    private SignatureValidator() {
    }

    /**
     * Returns when the signature verifies with the credential's key and throws otherwise.
     */
    public static void validate(Signature signature, Credential credential) throws SignatureException {
        org.opensaml.xmlsec.signature.support.SignatureValidator.validate(signature, credential);
    }
}
