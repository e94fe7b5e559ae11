// Part of the stand-in of the third-party NTLM library (jespa.dns.Dns): only the members the SPNEGO
// provider uses to find the domain's KDC.
package jespa.dns;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import jespa.ntlm.NtlmSecurityProvider;

/**
 * Looks up DNS SRV records through the JDK's JNDI DNS provider and the system's name servers.
 */
public class Dns {

    private static final String JNDI_DNS_FACTORY = "com.sun.jndi.dns.DnsContextFactory";

    private Dns() {
    }

    /**
     * The resolver for the provider; every provider gets the same plain resolver.
     */
    public static Dns getInstance(NtlmSecurityProvider provider) {
        return new Dns();
    }

    /**
     * The SRV records of name, lowest priority first; only type "SRV" is supported. A name that
     * does not resolve, or a failed lookup, throws DnsException.
     */
    public DnsRecord[] getRecordsByName(String name, String type) throws DnsException {
        if (!"SRV".equalsIgnoreCase(type)) {
            throw new DnsException("Only SRV records can be looked up, not " + type);
        }
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, JNDI_DNS_FACTORY);
        DirContext context = null;
        try {
            context = new InitialDirContext(env);
            Attribute attribute = context.getAttributes(name, new String[]{"SRV"}).get("SRV");
            // each value reads "priority weight port target."
            List<String[]> values = new ArrayList<>();
            if (attribute != null) {
                NamingEnumeration<?> all = attribute.getAll();
                while (all.hasMore()) {
                    values.add(all.next().toString().trim().split("\\s+"));
                }
            }
            values.sort(Comparator.comparingInt(value -> Integer.parseInt(value[0])));
            DnsRecord[] records = new DnsRecord[values.size()];
            for (int i = 0; i < records.length; i++) {
                String target = values.get(i)[3];
                records[i] = new DnsRecordSrv(target.endsWith(".") ? target.substring(0, target.length() - 1) : target);
            }
            return records;
        } catch (NamingException | RuntimeException e) {
            throw new DnsException("DNS lookup of " + name + " failed: " + e.getMessage(), e);
        } finally {
            if (context != null) {
                try {
                    context.close();
                } catch (NamingException ignore) {
                    // nothing left to release
                }
            }
        }
    }

    /**
     * A DNS record.
     */
    public static class DnsRecord {
    }

    /**
     * An SRV record: target is the host that offers the service.
     */
    public static class DnsRecordSrv extends DnsRecord {
        public final String target;

        public DnsRecordSrv(String target) {
            this.target = target;
        }
    }
}
