/*
 * Accepts authentication tokens for a server that handles both NTLM and Kerberos behind SPNEGO.
 * acceptSecContext parses each incoming buffer with the current SPNEGOSecurityComponent. It sends
 * NTLM tokens to the inherited NtlmSecurityProvider logic and every other token to
 * acceptKerberosSecContext, which gets credentials and a GSSManager from that component and, once
 * a context is established, sets the inherited identity and isComplete fields. usedKerberos
 * records which path finished, and a static lock shared by all instances serializes GSS context
 * creation, acceptance and disposal. The remaining methods expose provider properties and DNS SRV
 * lookups.
 */
package org.cyvino.easysso.spnego;

import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.security.auth.kerberos.KerberosPrincipal;

import jespa.dns.Dns;
import jespa.dns.DnsException;
import jespa.ntlm.NtlmSecurityProvider;
import jespa.security.Domain;
import jespa.security.SecurityPrincipal;
import jespa.security.SecurityProviderException;

import org.apache.log4j.Logger;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.cyvino.easysso.ntlm.spnego.api.IOPLEXException;
import org.cyvino.easysso.ntlm.spnego.api.IOPLEXSecurityProvider;
import org.cyvino.easysso.ntlm.spnego.api.SPNEGOSecurityComponent;
import org.cyvino.easysso.ntlm.spnego.api.SPNEGOSecurityComponentException;
import org.cyvino.easysso.ntlm.spnego.api.SPNEGOSecurityComponentToken;

/**
 * <p>
 * SecurityProvider for SPNEGO that passes NTLM tokens to the NTLM provider
 * and handles all other tokens as Kerberos
 * </p>
 */
public class SPNEGOSecurityProvider extends NtlmSecurityProvider implements
	IOPLEXSecurityProvider {

    public static final Logger log = Logger.getLogger(SPNEGOSecurityProvider.class);

    /**
     * Six-byte constant prefix; the NTLM decision below comes from the parsed token's isNTLM, not
     * from comparing against this array here.
     */
    public static final byte[] NTLM_PROLOG = new byte[] { (byte) 0x4e,
	    (byte) 0x54, (byte) 0x4c, (byte) 0x4d, (byte) 0x53,
	    (byte) 0x53 };

    public static final int NTLM_PROLOG_LEN = NTLM_PROLOG.length;

    /**
     * Reset to false only after a token parses, so a failed parse leaves the previous call's value
     * in place.
     */
    protected boolean usedKerberos = false;

    public SPNEGOSecurityProvider(Map properties)
	    throws SecurityProviderException {
	super(properties);
    }

    public SPNEGOSecurityProvider(Map properties, String[] pnames)
	    throws SecurityProviderException {
	super(properties, pnames);
    }

    /**
     * Only the SPNEGO capability is handled here: it reads "flags.capabilities.accept.spnego" and
     * treats a missing value as enabled, so null, "TRUE", "yes" or "1" give true while "no" or "0"
     * give false.
     */
    public boolean getFlag(String name) throws SecurityProviderException {
	if ("capabilities.accept.spnego".equals(name)) {
	    String value = (String) get("flags." + name);
	    return value == null || "true".equalsIgnoreCase(value)
		    || "1".equals(value) || "yes".equalsIgnoreCase(value);
	} else {
	    return super.getFlag(name);
	}
    }

    /**
     * Static, so one lock is shared by every provider instance in the JVM, not only by this
     * object.
     */
    private final static Lock LOCK = new ReentrantLock();

    /**
     * This function is where all the work really occurs.
     * 
     * @throws SecurityProviderException
     */
    public byte[] acceptSecContext(byte buffer[], int off, int len)
	    throws SecurityProviderException {
	
	SPNEGOSecurityComponent spnegoSecurityComponent = SPNEGOSecurityComponent.spnegoSecurityComponent
		.get();
	SPNEGOSecurityComponentToken spnegoSecurityComponentToken = null;

	byte[] in;
	// The caller's array is reused only when the slice covers all of it; otherwise the slice is
	// copied so the parser sees exactly len bytes.
	if (off == 0 && len == buffer.length) {
	    in = buffer;
	} else {
	    in = new byte[len];
	    System.arraycopy(buffer, off, in, 0, len);
	}

	byte[] out = null;

	try {
	    spnegoSecurityComponentToken = spnegoSecurityComponent
		    .parseToken(in);
	} catch (SPNEGOSecurityComponentException e) {
	    // Parse failures are rethrown with code 0, carrying the component's message.
	    throw new SecurityProviderException(0,
		    e.getMessage(), e);
	}

	if (spnegoSecurityComponentToken == null) {
	    throw new SecurityProviderException(0,
		    "Parsed Token is null");
	}

	try {
	    byte[] token = spnegoSecurityComponentToken.getToken();
	    // Cleared before dispatch so an NTLM exchange never reports Kerberos from an earlier
	    // token.
	    usedKerberos = false;
	    if (spnegoSecurityComponentToken.isNTLM()) {

		log
			.debug("NTLM Prolog detected - forwarding to NtlmSecurityProvider");
		// The unwrapped inner token, not the original buffer, goes to the NTLM logic, which
		// returns the reply token to send back.
		out = super.acceptSecContext(token, 0, token.length);
	    } else {
		if (spnegoSecurityComponentToken.isParsedSPNEGO()) {

		    log
			    .debug("Wrapped SPNEGO Token, not NTLM, forwarding to Kerberos provider");
		} else {
		    log
			    .debug("Not SPNEGO token, but assumed to be kerberos, forwarding to Kerberos provider");
		}

		out = acceptKerberosSecContext(token, spnegoSecurityComponent);

	    }

	    return out;
	} catch (SecurityProviderException e) {
	    // Keeps the failing code but prefixes the token type so logs show which path failed.
	    throw new SecurityProviderException(e.getCode(),
		    "Token Type:" + spnegoSecurityComponentToken.getTokenType()
			    + " " + e.getMessage(), e);
	}

    }

    /**
     * Accepts a Kerberos token; returns the reply token while the context
     * is not yet established, otherwise null.
     */
    public byte[] acceptKerberosSecContext(byte in[],
	    SPNEGOSecurityComponent spnegoSecurityComponent)
	    throws SecurityProviderException {
	byte[] out = null;
	GSSContext context = null;

	try {
	    try {

		GSSCredential serverCredentials = null;

		try {
		    // The component receives this provider; if the returned object is not a GSSCredential,
		    // the ClassCastException is caught by the outer handler and rewrapped.
		    serverCredentials = (GSSCredential) spnegoSecurityComponent
			    .preauth(this);
		} catch (SPNEGOSecurityComponentException e) {
		    throw new SecurityProviderException(0,
			    e.getMessage(), e);
		}

		/*
		 * Context creation and token acceptance are serialized.
		 */
		LOCK.lock();
		try {
		    // The manager arrives as a plain Object, so it is type-checked before the cast.
		    Object managerObj = spnegoSecurityComponent.getManager();
		    if (!(managerObj instanceof GSSManager)) {
			throw new SecurityProviderException(0,
				"Manager is not an instance of GSSManager");
		    }
		    GSSManager manager = (GSSManager) managerObj;

		    context = manager.createContext(serverCredentials);
		    if (context == null) {
			throw new SecurityProviderException(0,
				"Unable to create server context");
		    }

		    if (!(context instanceof GSSContext)) {
			throw new SecurityProviderException(0,
				"Context is not an instance of GSSContext");

		    }

		    // Returns the reply token for the client; the GSS library may return null when there
		    // is nothing to send.
		    out = context.acceptSecContext(in, 0, in.length);

		} finally {
		    LOCK.unlock();
		}

		if (context.isEstablished()) {

		    GSSName srcName = context.getSrcName();
		    if (srcName == null) {
			throw new SecurityProviderException(0,
				"Context has been established but the username is NULL");
		    }

		    // The GSSName string form, e.g. "user@REALM", is parsed by KerberosPrincipal; its
		    // getName keeps the realm, so username still contains '@'.
		    String principalName = srcName.toString();

		    if (log.isDebugEnabled()) {
			log.debug("Kerberos principalName: " + principalName);
		    }

		    /*
		     * Parse the principalName to find the realm and the user ID.
		     */
		    KerberosPrincipal kerberosPrincipal = new KerberosPrincipal(
			    principalName);

		    String username = kerberosPrincipal.getName();
		    String dname = kerberosPrincipal.getRealm();
		    int canonicalForm = (int) getPropertyAsLong(
			    "account.canonicalForm", 0L);

		    // Form 0, or form 4 when username already holds '@', keeps the principal string as is;
		    // for example canonicalForm 4 with "user@REALM" yields identity "user@REALM" without a
		    // domain lookup. Other forms are rebuilt by canonicalizeAccountName.
		    if (canonicalForm == 0
			    || (canonicalForm == 4 && username
				    .indexOf('@') >= 0)) {
			identity = username;
		    } else {
			identity = canonicalizeAccountName(dname, username,
				canonicalForm);
		    }

		    isComplete = true;
		    usedKerberos = true;
		    // Once complete there is no reply token, so null tells the caller the exchange is
		    // finished.
		    out = null;
		}
	    } finally {

		// The context is disposed at the end of every call, established or not, and under the same
		// lock used to create it.
		if (context != null) {

		    LOCK.lock();
		    try {
			context.dispose();
		    } finally {
			LOCK.unlock();
		    }
		}

	    }
	} catch (Exception e) {
	    // Every failure, including a SecurityProviderException raised above, is rewrapped here
	    // with code 0.
	    throw new SecurityProviderException(0, e
		    .getMessage(), e);
	}

	return out;
    }

    public boolean isComplete() {
	return super.isComplete();
    }

    String canonicalizeDomainName(String dname, int canonicalForm)

    throws SecurityProviderException {
	// Domain lookup runs first, so an unsupported form still looks the domain up before it is
	// rejected.
	Domain domain = getDomain(dname, (String[]) null);
	if (canonicalForm == 3) {
	    return (String) domain.get("domain.netbios.name");
	} else if (canonicalForm == 4) {
	    return (String) domain.get("domain.dns.name");
	} else {
	    throw new SecurityProviderException(0,
		    "Unsupported domain name canonical form: "
			    + canonicalForm);
	}
    }

    /**
     * Form 1 is rejected, 0 and 2 return parts of the SecurityPrincipal, and 3 and 4 rebuild the
     * name with a looked-up domain name.
     */
    String canonicalizeAccountName(String dname, String uname,
	    int canonicalForm)

    throws SecurityProviderException {
	SecurityPrincipal securityPrincipal = new SecurityPrincipal(dname,
		uname);
	if (canonicalForm == 0) {
	    return securityPrincipal.getName();
	} else if (canonicalForm == 1) {
	    throw new SecurityProviderException(0,
		    "DN account name canonicalization currently not supported");
	} else if (canonicalForm == 2) {
	    return securityPrincipal.getUsername();
	} else if (canonicalForm == 3) {

	    dname = canonicalizeDomainName(securityPrincipal.getDomain(),
		    3);
	    return dname + '\\' + securityPrincipal.getUsername();
	} else if (canonicalForm == 4) {

	    dname = canonicalizeDomainName(securityPrincipal.getDomain(),
		    4);
	    // Form 4 gives the username, '@', then the domain's DNS name.
	    return securityPrincipal.getUsername() + '@' + dname;
	} else {
	    throw new SecurityProviderException(0,
		    "Unsupported account name canonical form: "
			    + canonicalForm);
	}
    }

    /**
     * Missing properties come back as null, and property errors are wrapped in IOPLEXException.
     */
    public Object getProviderProperty(String name) throws IOPLEXException {
	try {
	    return getProperty(name, null);
	} catch (SecurityProviderException e) {
	    throw new IOPLEXException(e);
	}
    }

    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * Keeps only the target host of SRV records; for example, three records of which two are SRV
     * give j = 2, and those two targets are copied into a new two-element array.
     */
    public String[] getRecordsByName(String name, String type)
	    throws IOPLEXException {
	Dns.DnsRecord[] srvs;
	try {
	    Dns dnsInstance = Dns.getInstance(this);
	    srvs = dnsInstance.getRecordsByName(name, type);
	    int length = srvs.length;
	    String[] strings = new String[length];
	    int j = 0;
	    for (Dns.DnsRecord srv : srvs) {
		if (srv instanceof Dns.DnsRecordSrv) {
		    strings[j++] = ((Dns.DnsRecordSrv) srv).target;
		}
	    }

	    if (j == 0) {
		// Returns the shared constant, so callers must not write into the empty result.
		return EMPTY_STRING_ARRAY;
	    } else if (j == length) {
		return strings;
	    } else {
		String[] result = new String[j];
		System.arraycopy(strings, 0, result, 0, j);
		return result;
	    }

	} catch (DnsException e) {
	    throw new IOPLEXException(e);
	}

    }

    public String getFirstRecordByName(String name, String type)
	    throws IOPLEXException {
	String[] results = getRecordsByName(name, type);
	if (results.length == 0) {
	    // Null rather than an exception when no SRV target was found.
	    return null;
	} else {
	    return results[0];
	}

    }

    /**
     * True only when the last token established a Kerberos context.
     */
    public boolean didUseKerberos() {
	return usedKerberos;
    }

}
