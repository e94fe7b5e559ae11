// Part of the stand-in of the third-party NTLM library (jespa.security.PasswordCredential): only the
// members the plug-in uses (it builds one by reflection to test a computer account).
package jespa.security;

/**
 * An account name and its password, handed to a provider's authenticate. The stand-in's provider
 * refuses every credential without reading it (it reaches no domain controller), so nothing is kept.
 */
public class PasswordCredential {

    public PasswordCredential(String name, char[] password) {
    }
}
