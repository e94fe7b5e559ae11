// Part of the stand-in of the third-party NTLM library (jespa.security.PasswordCredential): only the
// members the plug-in uses (it builds one by reflection to test a computer account).
package jespa.security;

/**
 * An account name and its password, handed to a provider's authenticate. The stand-in never checks
 * a password (it reaches no domain controller), so only the name is kept.
 */
public class PasswordCredential {

    private final String name;

    public PasswordCredential(String name, char[] password) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
