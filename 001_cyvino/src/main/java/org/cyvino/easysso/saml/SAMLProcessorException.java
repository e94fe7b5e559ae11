/*
 * Checked exception for SAML processing errors that can carry a message, a causing exception, or
 * both.
 */
package org.cyvino.easysso.saml;

public class SAMLProcessorException extends Exception {

    public SAMLProcessorException(String message) {
        super(message);
    }

    public SAMLProcessorException(String message, Exception cause) {
        super(message, cause);
    }

    public SAMLProcessorException(Exception cause) {
        super(cause);
    }
}
