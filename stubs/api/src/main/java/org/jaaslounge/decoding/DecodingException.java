// Small working replacement of the JAASLounge SPNEGO decoding library (org.jaaslounge.decoding.DecodingException): only the members this plug-in calls.
package org.jaaslounge.decoding;

/**
 * Thrown when bytes are not a token of the expected structure.
 */
public class DecodingException extends Exception {

    public DecodingException(String message) {
        super(message);
    }

    public DecodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
