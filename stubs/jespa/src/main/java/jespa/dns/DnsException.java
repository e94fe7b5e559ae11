// Part of the stand-in of the third-party NTLM library (jespa.dns.DnsException): a failed DNS lookup.
package jespa.dns;

public class DnsException extends Exception {

    public DnsException(String message) {
        super(message);
    }

    public DnsException(String message, Throwable cause) {
        super(message, cause);
    }
}
