/*
 * Thin wrappers over JGSS credential calls. The lifetime and dispose helpers take a plain Object,
 * check its runtime type, and log a GSSException instead of throwing it. getServerCredential
 * creates the server's accept-only Kerberos V5 credential while running as a given JAAS Subject.
 */
package org.cyvino.easysso.ntlm.spnego.api;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

import org.apache.log4j.Logger;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;

/**
 * Static JGSS helpers that take plain objects so callers need not reference the JGSS types directly.
 */
public class JGSSStaticHelpers {
    private static final Logger log = Logger.getLogger(JGSSStaticHelpers.class);

    /**
     * Checks the remaining lifetime of the server's Kerberos credential
     *
     * @return the seconds left in the lifetime of the credential.
     */
    public static int getRemainingLifetimeGssCredential(Object gssCredential) {
        if (!(gssCredential instanceof GSSCredential)) {
            log.error("getRemainingLifetimeGssCredential object is not of type GSSCredential");
            // A non-credential argument reads as zero seconds, the same as an expired credential,
            // so callers cannot tell the two cases apart.
            return 0;
        }
        try {
            GSSCredential serverGssCredential = (GSSCredential) gssCredential;
            // By JGSS convention, a result of Integer.MAX_VALUE means an indefinite lifetime.
            return serverGssCredential.getRemainingLifetime();
        } catch (GSSException gsse) {
            log.debug("While checking remaining lifetime for the server Kerberos pre-auth credentials", gsse);
            return 0;
        }
    }

    /**
     * Disposes of the server's Kerberos credential; errors are logged and ignored.
     */
    public static void disposeGssCredential(Object gssCredential) {
        if (!(gssCredential instanceof GSSCredential)) {
            log.error("DisposeGssCredential object is not of type GSSCredential");
            return;
        }

        try {
            GSSCredential serverGssCredential = (GSSCredential) gssCredential;
            serverGssCredential.dispose();
        } catch (GSSException gsse) {
            log.debug("While disposing of the server Kerberos pre-auth credential", gsse);
        }
    }
    
    /**
     * Creates an accept-only Kerberos V5 server credential as the given subject.
     *
     * @param serverSubject
     * @return an object of type GSSCredentials
     * @throws java.security.PrivilegedActionException 
     *
     */
    public static GSSCredential getServerCredential(final Subject serverSubject, final Object gssManager) throws PrivilegedActionException {
        return Subject.doAs(serverSubject, new PrivilegedExceptionAction<GSSCredential>() {
            public GSSCredential run() throws GSSException {
                // The cast happens inside run, so a manager of the wrong type surfaces from doAs
                // as a ClassCastException rather than a PrivilegedActionException.
                GSSManager manager = (GSSManager) gssManager;
                // A null name asks for the default acceptor principal, and Integer.MAX_VALUE
                // requests an indefinite lifetime. A GSSException reaches the caller wrapped in a
                // PrivilegedActionException.
                return manager.createCredential(null, Integer.MAX_VALUE, OidFactory.KERBEROS_V5_OID, GSSCredential.ACCEPT_ONLY);
            }
        });
    }
}
