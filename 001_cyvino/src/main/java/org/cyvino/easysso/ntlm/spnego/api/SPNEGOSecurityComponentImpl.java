/*
 * Obtains and caches a Kerberos server credential for the host's computer account, and classifies
 * incoming browser tokens as NTLM or Kerberos, raw or wrapped in SPNEGO. At Spring startup a JAAS
 * login configuration is written to a temporary file. preauth later loads that file, sets the
 * realm and KDC system properties from provider properties and a DNS SRV lookup, logs in with the
 * account's name and password, and keeps the resulting subject and credential until their
 * remaining lifetime runs low. A static lock guards renewal and disposal, and reset, also run when
 * the bean is destroyed, disposes the cached credential. parseToken uses none of that state and
 * returns an SPNEGOSecurityComponentToken that tags the bytes with their type.
 */
package org.cyvino.easysso.ntlm.spnego.api;

import com.google.common.base.Strings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedActionException;
import java.security.URIParameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.jaaslounge.decoding.DecodingException;
import org.jaaslounge.decoding.spnego.SpnegoInitToken;
import org.jaaslounge.decoding.spnego.SpnegoToken;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ntlm.config.NTLMSettings;
import org.cyvino.easysso.ntlm.config.entities.ComputerAccount;
import org.cyvino.easysso.ntlm.jespa.NTLMFileManager;
import org.cyvino.sun.security.jgss.GSSManagerImpl;

/**
 * Spring's default singleton scope gives one instance, with afterPropertiesSet called after
 * construction and destroy at shutdown, bracketing the life of the cached credential.
 */
@Component
public class SPNEGOSecurityComponentImpl implements InitializingBean, DisposableBean, SPNEGOSecurityComponent {

    private static final Logger log = Logger.getLogger(
            SPNEGOSecurityComponentImpl.class);

    /** Lock */
    private static final Lock LOCK = new ReentrantLock();

    /**
     * Boolean property which indicates whether the server should act as the Kerberos initiator in the generated
     * login configuration. It is true by default.
     */
    public static final String KERBEROS_INITIATE_PROPERTY = "org.cyvino.sso.krb.initiate";

    /**
     * Kerberos debug flag for the generated login configuration. A boolean property.
     */
    public static final String KERBEROS_DEBUG_PROPERTY = "org.cyvino.sso.krb.debug";

    /**
     * NTLM prolog
     */
    public static final byte[] NTLM_PROLOG = {(byte) 0x4E, (byte) 0x54, (byte) 0x4c, (byte) 0x4D, (byte) 0x53,
            (byte) 0x53};

    /**
     * Length of the NTLM prolog
     */
    public static final int NTLM_PROLOG_LEN = NTLM_PROLOG.length;

    /**
     * Supplies the directory in which the login configuration file is created.
     */
    private final NTLMFileManager ntlmFileManager;

    /**
     * Source of the Kerberos computer account name and password used at each preauth login.
     */
    private final NTLMSettings ntlmSettings;

    /** Server credential */
    private Object serverCredentials;

    /**
     * QUALITY this field does not need to be instance variable! It should be a static variable or just a locally
     * created file again and again.
     *
     * The deletion of that file is attempted during shutdown.
     */
    protected File loginConfFile;

    /** Application subject */
    private Subject subject;

    /** Lazily created GSS manager */
    static Object MANAGER = null;

    /**
     * Starts with no server credential, so the first preauth call performs a full login.
     */
    @Autowired
    public SPNEGOSecurityComponentImpl(NTLMFileManager ntlmFileManager,
                                       NTLMSettings ntlmSettings) {
        this.ntlmFileManager = ntlmFileManager;
        this.ntlmSettings = ntlmSettings;
        serverCredentials = null;
    }

    /**
     * Writes the login configuration once at startup so loginConfFile is set before preauth
     * dereferences it; an exception here makes Spring fail the bean's creation.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        createLoginConfFile();

    }

    /**
     * Creates the GSS manager on the first call and returns the same static instance afterwards,
     * shared by all instances; preauth passes it when extracting the server credential from the
     * logged-in subject.
     */
    @Override
    public Object getManager() {
        if (null == MANAGER) {
            MANAGER = new GSSManagerImpl();
        }
        return MANAGER;
    }

    /**
     * Returns the cached credential while its remaining lifetime is at least 5, otherwise logs in
     * again under LOCK and caches the new credential and subject. Checked and runtime failures on
     * the renewal path are all wrapped in SPNEGOSecurityComponentException.
     */
    @Override
    public Object preauth(IOPLEXSecurityProvider ioplexSecurityProvider) throws SPNEGOSecurityComponentException {
        // If we already have a valid server credential, we are done

        try {
            try {
                if (serverCredentials != null) {

                    // A remaining lifetime of 4 falls through to renewal, while 5 or more returns
                    // the cached credential; this check runs without the lock, so several callers
                    // can reach the renewal path at once.
                    int remainingLifetime = JGSSStaticHelpers.getRemainingLifetimeGssCredential(serverCredentials);
                    if (remainingLifetime >= 5) {
                        if (log.isDebugEnabled()) {
                            log.debug("Kerberos server credentials already found during preauth");
                        }
                        return serverCredentials;
                    }
                }
            } catch (IllegalStateException e) {
                // lifetime approaching zero, let's renew it
                log.debug("While checking remaining lifetime for the server Kerberos pre-auth credentials", e);
            } catch (Exception e) {
                // Any other failure is logged and renewal proceeds, so an unreadable cached
                // credential gets replaced instead of failing the request.
                log.error("While checking remaining lifetime for the server Kerberos pre-auth credentials", e);
                // don't rethrow, continue with the preauth
            }

            if (log.isDebugEnabled()) {
                log.debug("Valid Kerberos server credentials not found attempting preauth");
            }

            // At this point, we have no server credential yet...
            Object staleCredentials = serverCredentials;
            // Threads queue here; the staleCredentials snapshot taken just before lets each one
            // see, once it holds the lock, whether another thread replaced the credential
            // meanwhile.
            LOCK.lock();
            try {
                // Another thread renewed the credential while this one waited for the lock
                if (serverCredentials != null && serverCredentials != staleCredentials) {
                    return serverCredentials;
                }

                /**
                 * QUALITY this exist check always should not be executed! It should be done once and not every time.
                 */
                if (!loginConfFile.exists()) {
                    // Recreates the configuration if the temporary file has disappeared from disk,
                    // since Configuration.getInstance below reads it by URI.
                    createLoginConfFile();
                }

                try {
                    /* Reset current credential if any */
                    if (serverCredentials != null) {
                        JGSSStaticHelpers.disposeGssCredential(serverCredentials);
                    }
                } catch (IllegalStateException e) {
                    // no op, credentials expiring?
                    log.debug("While disposing of the server Kerberos pre-auth credential", e);
                } catch (Exception e) {
                    // no op, credentials expiring?
                    log.error("While disposing of the server Kerberos pre-auth credential", e);
                } finally {
                    // Cleared even when disposal throws, so a failed login below leaves nothing
                    // cached and the next call starts over.
                    serverCredentials = null;
                    subject = null;
                }

                // domain and AD site used to locate the KDC
                String bindstr = (String) ioplexSecurityProvider.getProviderProperty("bindstr");
                String ADSiteName = (String) ioplexSecurityProvider.getProviderProperty("dns.site");

                String kdcDNSName;

                // Only the domain part is lowercased. Example: bindstr "Corp.Example" with no site
                // gives _kerberos._tcp.corp.example; with site "HQ" it gives
                // _kerberos._tcp.HQ._sites.corp.example.
                if (ADSiteName == null || ADSiteName.isEmpty()) {
                    kdcDNSName = "_kerberos._tcp." + bindstr.toLowerCase();
                } else {
                    kdcDNSName = "_kerberos._tcp." + ADSiteName + "._sites." + bindstr.toLowerCase();
                }

                if (log.isDebugEnabled()) {
                    log.debug("Looking up kdc via dns for: " + kdcDNSName);
                }

                // look up for Key distribution server for the given service name
                String kdc = ioplexSecurityProvider.getFirstRecordByName(kdcDNSName, "SRV");

                if (log.isDebugEnabled()) {
                    log.debug("Attempting kerberos preauth for kdc:" + kdc);
                }

                // Loads the file written by createLoginConfFile; the entry name easysso-server
                // passed to LoginContext below must match the name inside that file.
                Configuration javaLoginConfig = Configuration.getInstance("JavaLoginConfig",
                        new URIParameter(loginConfFile.toURI()));

                ComputerAccount kerberosAccount = ntlmSettings.getKerberosComputerAccount();

                // The realm part is uppercased because the KDC compares it case-sensitively; see
                // fixAccountNameDomainCasing.
                String correctUserName = fixAccountNameDomainCasing(kerberosAccount.getUsername());

                if (log.isDebugEnabled()) {
                    log.debug("Attempting kerberos preauth for computer account: " + correctUserName);
                }

                // important
                System.setProperty("java.security.krb5.realm", bindstr.toUpperCase(Locale.ROOT));
                // Together with the realm set just above, these are set before login so the module
                // targets this domain's realm and the KDC found by DNS; as system properties they
                // apply to the whole JVM.
                System.setProperty("java.security.krb5.kdc", kdc);

                // The handler answers the login module's name and password prompts with the
                // computer account's credentials.
                CallbackHandler handler = getUsernamePasswordHandler(correctUserName, kerberosAccount.getPassword());

                // COMPUTER ACCOUNT LOGIN CONTEXT
                // Read from java.login.config; and returns subject
                // login with context
                LoginContext loginContext = new LoginContext("easysso-server", null, handler, javaLoginConfig);
                // A rejected login throws LoginException, which the outer catch wraps; both fields
                // stay null in that case.
                loginContext.login();

                // create subject
                subject = loginContext.getSubject();
                // The credential is derived from the logged-in subject and the shared manager; the
                // subject is kept alongside it so that reset can drop both.
                serverCredentials = JGSSStaticHelpers.getServerCredential(subject, getManager());

                if (log.isDebugEnabled()) {
                    log.debug("Retrieved new server credentials with remaining lifetime: "
                            + JGSSStaticHelpers.getRemainingLifetimeGssCredential(serverCredentials));
                }

                return serverCredentials;

            } finally {
                LOCK.unlock();
            }
        } catch (IOPLEXException e) {
            // Every failure type is wrapped the same way, and the final catch of Exception also
            // takes runtime exceptions.
            throw new SPNEGOSecurityComponentException("While performing Kerberos pre-auth", e);
        } catch (LoginException e) {
            throw new SPNEGOSecurityComponentException("While performing Kerberos pre-auth", e);
        } catch (PrivilegedActionException e) {
            throw new SPNEGOSecurityComponentException("While performing Kerberos pre-auth", e);
        } catch (NoSuchAlgorithmException e) {
            throw new SPNEGOSecurityComponentException("While performing Kerberos pre-auth", e);
        } catch (Exception e) {
            throw new SPNEGOSecurityComponentException("While performing Kerberos pre-auth", e);
        }

    }

    /**
     * Classifies a browser token in order: raw NTLM by its prolog, then SPNEGO by mechanism OID,
     * and anything that fails SPNEGO decoding is taken as raw Kerberos. For wrapped types the
     * returned bytes are the inner mechanism token, not the input.
     */
    @Override
    public SPNEGOSecurityComponentToken parseToken(byte[] bytes) throws SPNEGOSecurityComponentException {

        if (isNTLM_PROLOG(bytes)) {
            log.debug("DIRECT NTLM");
            return new SPNEGOSecurityComponentToken(bytes, SPNEGOSecurityComponentToken.TokenType.DIRECT_NTLM);
        }

        // attempt to DECODE the incoming token
        try {

            // Throws DecodingException for bytes that are not SPNEGO, handled below by returning
            // them as direct Kerberos.
            SpnegoToken spnegoToken = SpnegoToken.parse(bytes);
            String mechanism = spnegoToken.getMechanism();
            byte[] mechanismToken = spnegoToken.getMechanismToken();

            // Mechanisms are matched by comparing the OIDs' string forms.
            if (OidFactory.NTLM_OID.toString().equals(mechanism)) {
                debugLogMechanisms(spnegoToken, "WRAPPED NTLM");
                return new SPNEGOSecurityComponentToken(mechanismToken,
                        SPNEGOSecurityComponentToken.TokenType.WRAPPED_NTLM);
            } else if (OidFactory.KERBEROS_V5_OID.toString().equals(mechanism)) {
                debugLogMechanisms(spnegoToken, "WRAPPED KERBEROS V5");
                return new SPNEGOSecurityComponentToken(mechanismToken,
                        SPNEGOSecurityComponentToken.TokenType.WRAPPED_KRB5);
            } else if (OidFactory.KERBEROS_LEGACY_OID.toString().equals(mechanism)) {
                debugLogMechanisms(spnegoToken, "WRAPPED LEGACY KERBEROS");
                return new SPNEGOSecurityComponentToken(mechanismToken,
                        SPNEGOSecurityComponentToken.TokenType.WRAPPED_LEGACY_KRB);
            } else {
                debugLogMechanisms(spnegoToken, "UNSUPPORTED " + mechanism);
                // A SPNEGO token naming any mechanism outside these three is rejected instead of
                // being passed through.
                throw new SPNEGOSecurityComponentException(
                        "Unsupported SPNEGO mechanism being requested by the browser: " + mechanism);
            }

        } catch (DecodingException e) {
            if (log.isDebugEnabled()) {
                log.debug(
                        "Parsing token, not wrapped SPNEGO and not NTLM, optimistically assuming it is raw kerberos token");
            }
            // The undecodable bytes are returned unchanged, tagged DIRECT_KRB, with no further
            // check.
            return new SPNEGOSecurityComponentToken(bytes, SPNEGOSecurityComponentToken.TokenType.DIRECT_KRB);
        }

    }

    /**
     * Disposes and forgets the cached credential and subject under LOCK, so the next preauth
     * performs a full login; does nothing when no credential is cached.
     */
    @Override
    public void reset() {
        log.debug("Disposing Kerberos credentials");
        // Dispose the server credential and subject
        if (serverCredentials != null) {
            LOCK.lock();
            try {
                JGSSStaticHelpers.disposeGssCredential(serverCredentials);
            } catch (IllegalStateException e) {
                log.warn("While resetting server Kerberos pre-auth credentials", e);
            } catch (Exception e) {
                log.error("While resetting server Kerberos pre-auth credentials", e);
            } finally {
                // Cleared in finally so a disposal error still leaves nothing cached, and the lock
                // is released even then.
                serverCredentials = null;
                subject = null;
                LOCK.unlock();
            }
        }
    }

    /**
     * Spring calls this at shutdown; the login configuration file is left to the deleteOnExit and
     * shutdown hook registered when it was written.
     */
    @Override
    public void destroy() throws Exception {
        reset();
    }

    /**
     * Java will check the realm part of the principal, which is case-sensitive when it comes checking against the KDC.
     *
     * This routine makes the domain part of the user name uppercase, so that testuser@test.com becomes
     * testuser@TEST.COM before it is used against the KDC.
     *
     * @param original
     *            the username that needs its casing fixed
     * @return same string, with the domain portion of it in proper UPPERCASE
     */
    public static String fixAccountNameDomainCasing(String original) {
        // Null or empty input yields an empty string, not null.
        if (Strings.isNullOrEmpty(original)) {
            return "";
        }

        int index = original.lastIndexOf('@');
        if (index < 0) {
            return original;
        }
        String domain = original.substring(index);
        return original.substring(0, index) + domain.toUpperCase(Locale.ROOT);
    }

    /**
     * Creates a callback handler that answers name and password callbacks with the given credentials.
     *
     * @param username
     *            the name to supply
     * @param password
     *            the password to supply
     * @return the callback handler
     */
    public static CallbackHandler getUsernamePasswordHandler(final String username, final String password) {
        // The anonymous handler captures username and password and answers each matching callback
        // in the array.
        CallbackHandler handler = new CallbackHandler() {
            @Override
            public void handle(Callback[] callback) {
                for (int i = 0; i < callback.length; i++) {
                    if (callback[i] instanceof NameCallback) {
                        NameCallback nameCallback = (NameCallback) callback[i];
                        nameCallback.setName(username);
                    } else if (callback[i] instanceof PasswordCallback) {
                        PasswordCallback passCallback = (PasswordCallback) callback[i];
                        // Each password callback gets a new char array built from the captured
                        // string.
                        passCallback.setPassword(password.toCharArray());
                    } else {
                        // Other callback types are logged and left unanswered instead of raising
                        // an exception.
                        log.warn("Unsupported Callback i=" + i + "; class=" + callback[i].getClass().getName());
                    }
                }
            }
        };
        return handler;
    }

    /**
     * Tokens shorter than the prolog are not NTLM; otherwise each of the first NTLM_PROLOG_LEN
     * bytes must match. A null token throws NullPointerException.
     */
    static boolean isNTLM_PROLOG(byte[] token) {
        if (token.length < NTLM_PROLOG_LEN) {
            return false;
        }

        for (int i = 0; i < NTLM_PROLOG_LEN; i++) {
            if (token[i] != NTLM_PROLOG[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects the KerberosKey entries among the subject's private credentials; returns null for a
     * null subject and an empty array when there are none.
     */
    private static KerberosKey[] getKeys(Subject subject) {
        if (null == subject) {
            return null;
        }

        ArrayList<KerberosKey> serverKeys = new ArrayList<KerberosKey>();
        Set serverPrivateCredentials = subject.getPrivateCredentials();

        for (Object credential : serverPrivateCredentials) {
            if (credential instanceof KerberosKey) {
                serverKeys.add((KerberosKey) credential);
            }

        }
        return serverKeys.toArray(new KerberosKey[serverKeys.size()]);
    }

    /**
     * Logs only when debug is enabled; for an init token it also lists the mechanisms offered, and
     * for any other token type it warns with the token's class name.
     */
    private void debugLogMechanisms(SpnegoToken spnegoToken, String message) {
        if (log.isDebugEnabled()) {
            log.debug(message);
            if (spnegoToken instanceof SpnegoInitToken) {
                SpnegoInitToken spnegoInitToken = (SpnegoInitToken) spnegoToken;
                String[] mechanisms = spnegoInitToken.getMechanisms();
                if (mechanisms != null && mechanisms.length > 0) {
                    log.debug("Other mechanisms offered: " + Arrays.toString(mechanisms));
                } else {
                    log.debug("No other mechanisms are being offered.");
                }
            } else {
                log.warn("Not a SpnegoInitToken instance but " + spnegoToken.getClass().getSimpleName());
            }
        }
    }

    /**
     * Creates the NTLM directory if needed, writes a uniquely named temporary JAAS configuration
     * holding the easysso-server entry, schedules its deletion at JVM exit, and only then sets
     * loginConfFile. Each call makes a new file and registers another shutdown hook.
     */
    private void createLoginConfFile() throws SPNEGOSecurityComponentException {
        /** Kerberos temp file containing java.login.config format */
        File tempFile;
        try {

            File directory = new File(ntlmFileManager.getNtlmPath());
            if (!directory.exists()) {
                directory.mkdirs();
            }

            // createTempFile picks a unique name per call, starting with easysso and ending with
            // login.conf.
            tempFile = File.createTempFile("easysso", "login.conf", directory);
        } catch (IOException e) {
            throw new SPNEGOSecurityComponentException("Cannot create login.conf file", e);
        }

        String initiate = System.getProperty(KERBEROS_INITIATE_PROPERTY, "true");
        String debug = System.getProperty(KERBEROS_DEBUG_PROPERTY, "false");

        if (log.isDebugEnabled()) {
            log.debug("Creating login.conf using property for isInitiate: " + initiate);
            log.debug("Creating login.conf using property for debug: " + debug);
        }

        /* Force to be a boolean string - to avoid injection */
        initiate = String.valueOf(Boolean.parseBoolean(initiate));
        // Anything other than a case-insensitive "true" becomes "false", so "yes" yields "false"
        // and "TRUE" yields "true".
        debug = String.valueOf(Boolean.parseBoolean(debug));

        // Do not change the formatting or tabbing of the following
        String configContent = String.format(
                "easysso-server { "
                        + "org.cyvino.com.sun.security.auth.module.Krb5LoginModule required "
                        + "\t refreshKrb5Config=true "
                        + "\t isInitiator=%s "
                        + "\t debug=%s "
                        + "\tstoreKey=true "
                        + "\t;};", initiate, debug);

        if (log.isDebugEnabled()) {
            log.debug("Writing kerberos Login configuration file: " + configContent);
        }
        try {
            FileWriter fw = new FileWriter(tempFile);
            fw.write(configContent);
            fw.flush();
            fw.close();
        } catch (IOException e) {
            throw new SPNEGOSecurityComponentException("While writing login.conf content", e);
        }

        // Deletion is requested two ways, by deleteOnExit and by a shutdown hook; deleteQuietly
        // ignores a file that is already gone.
        tempFile.deleteOnExit();

        // On shutdown, attempt to clean the file
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                FileUtils.deleteQuietly(tempFile);
            }
        });
        // Assigned last, so a failure above leaves loginConfFile pointing at the previous file.
        this.loginConfFile = tempFile;
    }
}
