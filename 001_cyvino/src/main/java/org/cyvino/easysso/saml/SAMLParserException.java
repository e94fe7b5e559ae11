/*
 * Checked exception for SAML parsing failures, built from a message, a cause, or both.
 */
package org.cyvino.easysso.saml;

public class SAMLParserException extends Exception {

    public SAMLParserException(String message) {
        super(message);
    }

    public SAMLParserException(String message, Exception cause) {
        super(message, cause);
    }

    public SAMLParserException(Exception cause) {
        super(cause);
    }
}
