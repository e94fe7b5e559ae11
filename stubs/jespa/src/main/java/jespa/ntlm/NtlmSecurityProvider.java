// Part of the stand-in of the third-party NTLM library (jespa.ntlm.NtlmSecurityProvider): only the
// members the SPNEGO provider (which extends it) and the plug-in use.
package jespa.ntlm;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jespa.security.Domain;
import jespa.security.SecurityProviderException;
import jespa.util.LogStream;

/**
 * The NTLM security provider. The real one checks NTLM tokens and passwords with a domain
 * controller through the configured computer account; this stand-in reaches no domain controller,
 * so every token, password and domain query is refused with a SecurityProviderException saying so.
 * Its properties are read as given or with the "jespa." prefix the plug-in puts on them.
 */
public class NtlmSecurityProvider {

    /**
     * The authenticated account, once isComplete.
     */
    protected String identity;
    protected boolean isComplete;

    private final Map<String, Object> properties = new HashMap<>();

    public NtlmSecurityProvider(Map properties) throws SecurityProviderException {
        this(properties, null);
    }

    /**
     * Takes the properties named in pnames (with or without the "jespa." prefix) from the map, or
     * all of them when pnames is null.
     */
    public NtlmSecurityProvider(Map properties, String[] pnames) throws SecurityProviderException {
        List<String> names = pnames == null ? null : Arrays.asList(pnames);
        if (properties != null) {
            for (Object o : properties.entrySet()) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) o;
                String name = String.valueOf(entry.getKey());
                if (names == null || names.contains(name) || names.contains(name.replaceFirst("^jespa\\.", ""))) {
                    this.properties.put(name, entry.getValue());
                }
            }
        }
    }

    /**
     * The property, looked up as named and then with the "jespa." prefix; null when not set.
     */
    public Object get(String name) {
        Object value = properties.get(name);
        return value != null ? value : properties.get("jespa." + name);
    }

    public Object getProperty(String name, Object defaultValue) throws SecurityProviderException {
        Object value = get(name);
        return value != null ? value : defaultValue;
    }

    public long getPropertyAsLong(String name, long defaultValue) throws SecurityProviderException {
        Object value = get(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new SecurityProviderException(0, "Property " + name + " is not a number: " + value, e);
        }
    }

    /**
     * The flag property "flags." + name: true for "true", "yes" or "1".
     */
    public boolean getFlag(String name) throws SecurityProviderException {
        Object value = get("flags." + name);
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "yes".equalsIgnoreCase(value.toString())
                || "1".equals(value.toString()));
    }

    /**
     * Takes the next token of the handshake and returns the answer to send back, or null once
     * complete. The stand-in refuses every token.
     */
    public byte[] acceptSecContext(byte[] in, int off, int len) throws SecurityProviderException {
        throw noDomainController("accept the NTLM token");
    }

    public boolean isComplete() {
        return isComplete;
    }

    public String getIdentity() {
        return identity;
    }

    /**
     * Checks a credential (a PasswordCredential) with the domain controller. The stand-in refuses
     * every credential.
     */
    public void authenticate(Object credential) throws SecurityProviderException {
        throw noDomainController("check the credential");
    }

    /**
     * Asks the domain controller about a domain. The stand-in cannot.
     */
    public Domain getDomain(String dname, String[] pnames) throws SecurityProviderException {
        throw noDomainController("look up domain " + dname);
    }

    private SecurityProviderException noDomainController(String what) {
        String message = "Cannot " + what + ": this stand-in of the NTLM library reaches no domain controller (bindstr "
                + get("bindstr") + ")";
        LogStream.println(1, message);
        return new SecurityProviderException(0, message);
    }
}
