/*
 * Checked exception for SAML processing errors that can carry a message, a causing exception, or
 * both.
 */
package org.cyvino.easysso.saml;

public class SAMLProcessorException extends Exception {

    public SAMLProcessorException(String s) {
        super(s);
    }

    public SAMLProcessorException(String s, Exception cause) {
        super(s, cause);
    }

    public SAMLProcessorException(Exception cause) {
        super(cause);
    }
}
