// Part of the stand-in of the third-party NTLM library (jespa.security.SecurityProviderException):
// only the members the plug-in and its SPNEGO provider use.
package jespa.security;

/**
 * A failure of a security provider, with a numeric code. The plug-in reads the code through
 * getCode() and, by reflection, through the declared field "code".
 */
public class SecurityProviderException extends Exception {

    private final int code;

    public SecurityProviderException(int code, String message) {
        super(message);
        this.code = code;
    }

    public SecurityProviderException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
