/*
 * Checked exception for a SAML message that fails validation. It is a SAMLProcessorException, so a
 * refused message ends wherever processing errors end. The reason, when set, lets a caller tell a
 * missing signature apart from a bad one.
 */
package org.cyvino.easysso.saml;

public class SAMLValidatorException extends SAMLProcessorException {

    public enum Reason {
        SIGNATURE_NOT_FOUND
    }

    private final Reason reason;

    public SAMLValidatorException(String message) {
        this(message, (Reason) null);
    }

    public SAMLValidatorException(String message, Reason reason) {
        super(message);
        this.reason = reason;
    }

    public SAMLValidatorException(String message, Exception cause) {
        super(message, cause);
        this.reason = null;
    }

    /**
     * Null unless the message was refused for one of the listed reasons.
     */
    public Reason getReason() {
        return reason;
    }
}
