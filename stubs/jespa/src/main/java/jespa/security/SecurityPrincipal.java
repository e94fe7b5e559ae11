// Part of the stand-in of the third-party NTLM library (jespa.security.SecurityPrincipal): only the
// members the SPNEGO provider uses.
package jespa.security;

/**
 * An account name made of a domain and a user name.
 */
public class SecurityPrincipal {

    private final String domain;
    private final String username;

    public SecurityPrincipal(String domain, String username) {
        this.domain = domain;
        this.username = username;
    }

    /**
     * DOMAIN\\username, or the user name alone when there is no domain.
     */
    public String getName() {
        return domain == null || domain.isEmpty() ? username : domain + '\\' + username;
    }

    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return domain;
    }
}
