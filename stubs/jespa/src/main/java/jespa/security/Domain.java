// Part of the stand-in of the third-party NTLM library (jespa.security.Domain): only the members the
// SPNEGO provider uses.
package jespa.security;

/**
 * What a domain controller tells about a domain, by property name (for example
 * "domain.netbios.name", "domain.dns.name").
 */
public interface Domain {

    Object get(String name);
}
