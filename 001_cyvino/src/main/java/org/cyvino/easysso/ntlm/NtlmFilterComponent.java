/*
 * Decides for each HTTP request whether NTLM or SPNEGO authentication should run, and hands the
 * requests that need it to a security service object that is reached only through reflection.
 * init(Object, boolean) runs first: under a cluster lock it claims a computer account for this
 * node, builds the service's configuration map from plugin settings, and passes that map to the
 * service's own init. needsFiltering then screens each request, and doFilter invokes the service's
 * doFilter through a wrapped chain. The shared properties map, the excludedDomains set and the
 * isNTLMEnabled flag link these steps, so init must finish before doFilter can redirect to a
 * fallback location.
 */
package org.cyvino.easysso.ntlm;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.PrincipalUserHelper;
import org.cyvino.easysso.advancedfilter.api.AdvancedFilterComponent;
import org.cyvino.easysso.customauth.CustomAuthComponent;
import org.cyvino.easysso.filter.FilterTools;
import org.cyvino.easysso.filter.ipfilter.api.IPFilterStorage;
import org.cyvino.easysso.filter.useragentfilter.UserAgentFilterComponent;
import org.cyvino.easysso.ntlm.config.DefaultSettings;
import org.cyvino.easysso.ntlm.config.NTLMConfigResource;
import org.cyvino.easysso.ntlm.config.NTLMSettings;
import org.cyvino.easysso.ntlm.config.entities.ComputerAccount;
import org.cyvino.easysso.ntlm.jespa.InitializationException;
import org.cyvino.easysso.ntlm.jespa.JespaLogComponent;
import org.cyvino.easysso.ntlm.spnego.api.SPNEGOSecurityComponent;
import org.cyvino.easysso.troubleshooting.TestModeHelper;

/**
 * Bridge class from CyviNo NTLM security provider to JESPA. This component checks if the provider
 * should be active and delegates to the
 * security service to filter requests that require a filter. It also initializes the security service.
 */
@Component
public class NtlmFilterComponent implements InitializingBean {
    private static final Logger log = Logger.getLogger(NtlmFilterComponent.class);

    private static final String AUTHORIZATION = "Authorization";
    private static final String OS_PASSWORD = "os_password";
    private static final String OS_AUTHTYPE = "os_authType";
    private static final String OS_AUTHTYPE_BASIC = "basic";
    private static final String REFERER = "Referer";
    /**
     * Comma-separated callback patterns that initMapFromSettings adds to the excludes list, but
     * only when the .openIdIntegration setting parses as true.
     */
    private static final String OPENID_EXCLUDES = "/openid/oauth2-callback/*,/oauth2-callback,/jira/openid/login/*";

    private static final String USER_AGENT = "User-Agent";
    /**
     * A request whose Referer header contains either of these substrings is never authenticated by
     * isAuthenticationRequired.
     */
    private static final String[] GLOBAL_REFERRER_ARRAY = new String[]{"/plugins/servlet/easysso/optout", "org.cyvino.easysso.cookie"};
    private final PluginSettingsFactory pluginSettingsFactory;
    private final UserAgentFilterComponent userAgentFilterComponent;
    private final SPNEGOSecurityComponent spnegoSecurityComponent;
    private final IPFilterStorage ipFilterStorage;
    private final AdvancedFilterComponent advancedFilterComponent;
    private final LoginUriProvider loginUriProvider;
    private final CustomAuthComponent customAuthComponent;
    private final ApplicationInfoService applicationInfoService;
    private final JespaLogComponent jespaLogComponent;
    private final PrincipalUserHelper principalUserHelper;
    private final NTLMSettings ntlmSettingsComponent;
    private final ClusterLockService clusterLockService;
    /**
     * Servlet paths that, once requested, switch isNTLMEnabled off for the rest of this instance's
     * life. The set is filled once in the constructor.
     */
    private final Set<String> stopURISet = new HashSet<>();
    /**
     * Servlet paths that need no authentication, copied once from the application info service in
     * the constructor. A null array leaves the set empty.
     */
    private final Set<String> globalAllowedURISet = new HashSet<>();

    /**
     * Starts empty, so needsFiltering skips the domain check until init reads a non-empty
     * .ExcludedDomains setting. Entries are matched exactly against the request's server name.
     */
    private Set excludedDomains = Collections.emptySet();
    /**
     * Only isAuthenticationRequired changes this flag, and it only ever sets it to false. No code
     * in this class sets it back to true.
     */
    private boolean isNTLMEnabled = true;
    /**
     * Makes sure the "NTLM disabled" warning is logged at most once per instance.
     */
    private boolean NTLMDisabledWarningServed = false;
    private boolean isLog4JChoice;
    private boolean isSpnegoEnabled;

    //    Computer account currently used by this node, kept in memory
    private ComputerAccount ntlmComputerAccount;


    @Autowired
    public NtlmFilterComponent(PluginSettingsFactory pluginSettingsFactory,
                               UserAgentFilterComponent userAgentFilterComponent, SPNEGOSecurityComponent spnegoSecurityComponent,
                               IPFilterStorage ipFilterStorage, AdvancedFilterComponent advancedFilterComponent, LoginUriProvider loginUriProvider,
                               CustomAuthComponent customAuthComponent, ApplicationInfoService applicationInfoService, JespaLogComponent jespaLogComponent,
                               PrincipalUserHelper principalUserHelper, NTLMSettings ntlmSettingsComponent, ClusterLockService clusterLockService) {

        this.pluginSettingsFactory = pluginSettingsFactory;
        this.userAgentFilterComponent = userAgentFilterComponent;
        this.spnegoSecurityComponent = spnegoSecurityComponent;
        this.ipFilterStorage = ipFilterStorage;
        this.advancedFilterComponent = advancedFilterComponent;
        this.loginUriProvider = loginUriProvider;
        this.applicationInfoService = applicationInfoService;
        this.customAuthComponent = customAuthComponent;
        this.jespaLogComponent = jespaLogComponent;
        this.principalUserHelper = principalUserHelper;
        this.ntlmSettingsComponent = ntlmSettingsComponent;
        this.clusterLockService = clusterLockService;

        // The two URI sets are built here at construction time, so later changes to their sources
        // have no effect on this instance.
        String[] stopURIArray = getStopURIArray();
        if (stopURIArray != null) {
            stopURISet.addAll(Arrays.asList(stopURIArray));
        }
        String[] globalAllowedURIArray = applicationInfoService.getGlobalAllowedURIArray();
        if (globalAllowedURIArray != null) {
            globalAllowedURISet.addAll(Arrays.asList(globalAllowedURIArray));
        }


    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // These two flags are read only once, when Spring finishes wiring the bean, so
        // isLOG4JCHOICE and isSpnegoEnabled do not see later setting changes. initMapFromSettings
        // reads the same keys again on every init. Boolean.parseBoolean turns a missing (null)
        // value into false.
        PluginSettings pluginSettings = new NTLMConfigResource.InnerPluginSettings(pluginSettingsFactory, applicationInfoService.getConfigKey());
        isLog4JChoice = Boolean.parseBoolean((String) pluginSettings.get(".LOG4JCHOICE"));
        isSpnegoEnabled = Boolean.parseBoolean((String) pluginSettings.get(".spnego"));

    }

    /**
     * Helper to see if the user selected log4j as a log type
     */
    public boolean isLOG4JCHOICE() {
        return isLog4JChoice;
    }

    /**
     * returns true if Spnego is enabled.
     */
    public boolean isSpnegoEnabled() {
        return isSpnegoEnabled;
    }

    /**
     * Determines if this method is an IE renegotiation POST method: an empty POST from MSIE carrying an Authorization header.
     *
     * @param req the HttpServletRequest
     * @return true if the request is a IE post renegotiation
     */
    private static boolean isIERenegociatingPOST(HttpServletRequest req) {
        // All five conditions must hold. getContentLength returns -1 when the length is unknown,
        // so only a POST that declares zero length qualifies. The User-Agent must contain "MSIE"
        // somewhere after its first character.
        boolean yes = req.getHeader(AUTHORIZATION) != null && req.getMethod().equals("POST") && req.getContentLength() == 0
                && req.getHeader(USER_AGENT) != null && req.getHeader(USER_AGENT).indexOf("MSIE") > 0;

        if (yes && log.isDebugEnabled()) {
            log.debug("IE renegotiating POST");
        }
        return yes;
    }

    /**
     * Configuration map for the security service. It is replaced on each init(Object, boolean) and
     * read by getProperty, and it stays null until an init call reaches the point where the map is
     * created.
     */
    private Map properties;

    /**
     * Initialize the security service with the settings and the first available computer account of this node.
     *
     * @throws InitializationException exception that might result from initializing the NTLM security provider
     */
    public void init(Object ntlmSecurityService, boolean isTestModeEnabled) throws InitializationException {
        String nodeId = applicationInfoService.getNodeId();
        // The lock name is derived from this class, so every node contends for the same lock.
        // Finding a free account and recording it for this node therefore happen one node at a
        // time. The code waits up to 10 seconds for the lock before failing with NO_ACCOUNT.
        ClusterLock lock = clusterLockService.getLockForName(this.getClass().getName() + ".updateNodeStatusLock");
        try {
            if (!lock.tryLock(10, TimeUnit.SECONDS)) {
                throw new InitializationException("Cannot get lock for getting computer account", InitializationException.Type.NO_ACCOUNT);
            }
            try {
                ComputerAccount ntlmComputerAccount = null;
                // A failed lookup is only logged here. It is then treated like finding no account
                // and becomes the InitializationException below.
                try {
                    ntlmComputerAccount = ntlmSettingsComponent.getFirstAvailableAccount(nodeId);
                } catch (Exception e) {
                    log.error("Error initialising EasySSO, please disable and re-enable the addon", e);
                }

                if (ntlmComputerAccount == null) {
                    log.error("No available computer accounts. Can not initialize!");
                    // Clears any account left from an earlier successful init, so
                    // getNtlmComputerAccount returns null after this failure.
                    this.ntlmComputerAccount = null;
                    throw new InitializationException("EasySSO Auth: Could not get computer account", InitializationException.Type.NO_ACCOUNT);
                }

                properties = new HashMap();
                log.info(MessageFormat.format("EasySSO Auth: Initiliasing jespa for {0} with computer account {1} ", nodeId, ntlmComputerAccount.getUsername()));

                initMapFromSettings(properties, ntlmComputerAccount, isTestModeEnabled);
                // initMapFromSettings always puts the three account keys, so the map is non-empty
                // whenever that call returns.
                if (!properties.isEmpty()) {
                    init(ntlmSecurityService, properties);

                    log.debug(MessageFormat.format("EasySSO Auth: Setting computer account:{0} for {1} ", nodeId, ntlmComputerAccount.getUsername()));
                    // The account is recorded for this node, and kept in memory, only after the
                    // service's init returned without throwing. The cluster lock is still held at
                    // this point.
                    ntlmSettingsComponent.setNodeStatus(nodeId, ntlmComputerAccount);
                    this.ntlmComputerAccount = ntlmComputerAccount;
                }
            } catch (InitializationException initializationException) {
                throw initializationException;
            } catch (Exception e) {
                throw new InitializationException(e);
            } finally {
                try {
                    // Unlocking in finally releases the lock on every path. An unlock failure is
                    // logged rather than thrown, so it does not hide the exception already leaving
                    // the try block.
                    lock.unlock();
                } catch (Exception e) {
                    log.error("Exception thrown trying to unlock easysso computer account lock", e);
                }
            }
        } catch (InterruptedException e) {
            // Reached when tryLock is interrupted. The finally block above is not involved,
            // because the lock was never acquired.
            log.warn("EasySSO Auth: The node " + nodeId + " didn't respond after the operation of setting node status to a computer account");
            throw new InitializationException("Interrupted getting lock for getting computer account", InitializationException.Type.NO_ACCOUNT);
        }

        //here we setup the excluded domains
        PluginSettings pluginSettings = new NTLMConfigResource.InnerPluginSettings(pluginSettingsFactory, applicationInfoService.getConfigKey());
        // Excluded domains are read only after a successful account setup. A missing or empty
        // value leaves excludedDomains as it was.
        String excludedDomainString = (String) pluginSettings.get(".ExcludedDomains");
        if ((excludedDomainString != null) && (excludedDomainString.length() > 0)) {
            excludedDomains = new HashSet();
            // Tokens are kept exactly as written. For example, "hostA,hostB" yields the two
            // entries hostA and hostB.
            StringTokenizer st = new StringTokenizer(excludedDomainString, ",");
            while (st.hasMoreTokens()) {
                String domain = st.nextToken();
                excludedDomains.add(domain);
            }

        }
    }

    /**
     * Builds the service configuration in a fixed order, where later steps can override earlier
     * ones. Mapped plugin settings come first, then the three account keys, then the free-form
     * additional parameters, and then derived defaults. Because additional parameters are applied
     * after the account keys, they can replace them.
     */
    private void initMapFromSettings(Map properties, ComputerAccount ntlmComputerAccount, boolean isTestModeEnabled) {
        PluginSettings pluginSettings = new NTLMConfigResource.InnerPluginSettings(pluginSettingsFactory, applicationInfoService.getConfigKey());

        //when OpenID integration is enabled its callback URIs are excluded
        boolean isOpenIDAllowed = Boolean.parseBoolean((String) pluginSettings.get(".openIdIntegration"));

        // Each entry maps a service key to a plugin-settings key. Settings with no stored value
        // are skipped, which leaves room for the defaults applied further down.
        for (Map.Entry<String, String> entry : NTLMConfigResource.Config.jespaNameToValue.entrySet()) {
            Object value = pluginSettings.get(entry.getValue());
            if (value != null) {
                properties.put(entry.getKey(), value);
                if (log.isDebugEnabled())
                    log.debug(entry.getKey() + " : " + properties.get(entry.getKey()) + " put in map");
            }
        }

        // The account values overwrite any same-named keys that came from settings.
        properties.put("jespa.bindstr", ntlmComputerAccount.getDomain());
        properties.put("jespa.service.acctname", ntlmComputerAccount.getUsername());
        properties.put("jespa.service.password", ntlmComputerAccount.getPassword());

        //if there were additional parameters to be passed to the JESPA library
        if (properties.containsKey("additionalParameters")) {
            // The text is parsed in Java properties format, one key=value per line, and each pair
            // is put into the map, overriding what is already there.
            Properties prop = readAdditionalParameters((String) properties.get("additionalParameters"));
            for (Map.Entry<Object, Object> entry : prop.entrySet()) {
                properties.put(entry.getKey(), entry.getValue());
                if (log.isInfoEnabled())
                    log.info("Entry: " + entry.getKey() + " Value: " + entry.getValue());
            }
        }

        // A configured fallback location wins; otherwise the default is derived from the login URI
        // provider.
        String fallbackLocation = properties.containsKey("fallback.location") ? (String) properties.get("fallback.location") : DefaultSettings.getFallback(loginUriProvider);

        if ((fallbackLocation != null) && (!fallbackLocation.equals(""))) {
            // Both flags are appended unless they are already present. "/login.jsp" becomes
            // "/login.jsp?anon=1" and then "/login.jsp?anon=1&logout=1", while "/x?a=b" becomes
            // "/x?a=b&anon=1&logout=1".
            if (!fallbackLocation.contains("anon=")) {
                if (fallbackLocation.contains("?")) fallbackLocation = fallbackLocation + "&anon=1";
                else fallbackLocation = fallbackLocation + "?anon=1";

            }
            if (!fallbackLocation.contains("logout=")) {
                if (fallbackLocation.contains("?")) fallbackLocation = fallbackLocation + "&logout=1";
                else fallbackLocation = fallbackLocation + "?logout=1";
            }
            properties.put("fallback.location", fallbackLocation);
            //fallback used in test mode
            properties.put("fallback.location.testmode", applicationInfoService.getBaseUrl() + "/plugins/servlet/easysso/test/fail?result=FAIL");
        }

        // A log path from settings wins over the component's default path. An empty path skips
        // this block entirely.
        String jespaLog = properties.containsKey("jespa.log.path") ? (String) properties.get("jespa.log.path") : jespaLogComponent.getJespaLogPath();
        if (jespaLog != null && !jespaLog.equals("")) {
            boolean log4jChosen = Boolean.parseBoolean((String) pluginSettings.get(".LOG4JCHOICE"));
            // The parent folder is created only for file logging outside test mode. In every other
            // case the path key is removed.
            if (log4jChosen == false && isTestModeEnabled == false) {
                // check to make sure the folder exists for placing the log files; currently not required for Log4j folder.
                File jespaLogFile = new File(jespaLog);
                if (jespaLogFile.getParentFile() != null && !jespaLogFile.getParentFile().exists()) {
                    jespaLogFile.getParentFile().mkdirs();
                }

            } else {
                properties.remove("jespa.log.path");
                if (isTestModeEnabled)
                    log.debug("EasySSO Auth: to collect all logs in same place jespa log path removed");
            }
        }
        // Test mode overrides any configured or default level with "4", the level the log line
        // calls TRACE.
        String jespaLogLevel = properties.containsKey("jespa.log.level") ? (String) properties.get("jespa.log.level") : DefaultSettings.getLogLevel();
        if (isTestModeEnabled) {
            log.debug("EasySSO Auth: Jespa Log Level set to TRACE");
            jespaLogLevel = "4";
        }
        properties.put("jespa.log.level", jespaLogLevel);
        String canonicalForm = properties.containsKey("jespa.account.canonicalForm") ? (String) properties.get("jespa.account.canonicalForm") : DefaultSettings.getCanonicalForm();
        properties.put("jespa.account.canonicalForm", canonicalForm);

        // A LinkedHashSet drops duplicates but keeps insertion order: defaults, then configured
        // entries, then OpenID entries. For example, defaults "/a,/b" and configured "/b,/c" with
        // OpenID off give "/a,/b,/c". The branch with no configured excludes concatenates strings
        // directly and does not remove duplicates.
        Object excludesObject = properties.get("excludes");
        String excludes;
        if (excludesObject != null) {
            LinkedHashSet<String> mergedExcludes = new LinkedHashSet<>();

            //default excludes are always added before the configured ones
            String[] defaultExcludes = applicationInfoService.getDefaultExcludes().split(",");
            Collections.addAll(mergedExcludes, defaultExcludes);

            String[] existingExcludes = excludesObject.toString().split(",");
            Collections.addAll(mergedExcludes, existingExcludes);

            // Exclude OpenID callback URIs
            if (isOpenIDAllowed) {
                String[] openIdExcludes = OPENID_EXCLUDES.split(",");
                Collections.addAll(mergedExcludes, openIdExcludes);
            }

            StringBuilder sb = new StringBuilder();
            for (String s : mergedExcludes) {
                sb.append(s).append(',');
            }
            assert sb.length() > 0 : "sb.length is always > 0 since DEFAULT_EXCLUDES are never empty";
            // Cuts off the trailing comma left by the loop above.
            excludes = sb.substring(0, sb.length() - 1);
        } else {
            //Exclude OpenID only if OpenID is enabled
            excludes = applicationInfoService.getDefaultExcludes() +
                    (
                            isOpenIDAllowed ? ("," + OPENID_EXCLUDES) : ""
                    );
        }
        // The test failure page is always excluded. It is the target of
        // fallback.location.testmode, so a redirect there is not put through authentication again.
        excludes += ",/plugins/servlet/easysso/test/fail";
        properties.put("excludes", excludes);

        // putIfAbsent keeps any value that came from settings or from the additional parameters.
        properties.putIfAbsent("http.parameter.anonymous.name", applicationInfoService.getHttpAnonymousNameParameter());
        properties.putIfAbsent("http.parameter.logout.name", "logout");

        boolean spnegoEnabled = Boolean.parseBoolean((String) pluginSettings.get(".spnego"));
        if (spnegoEnabled) {
            // The SPNEGO defaults apply only when SPNEGO is enabled, and they never replace values
            // that were configured explicitly.
            properties.putIfAbsent("provider.classname", "org.cyvino.easysso.spnego.SPNEGOSecurityProvider");
            properties.putIfAbsent("jespa.flags.capabilities.accept.ntlmssp", "false");
            properties.putIfAbsent("jespa.flags.capabilities.accept.spnego", "true");

        }

        // Set with put, so it always replaces any configured value for this key.
        properties.put("jespa.dns.jndifactory.classname", "org.cyvino.com.sun.jndi.dns.DnsContextFactory");


        if (log.isDebugEnabled()) {
            // the service password is masked in the log output
            Map loggedProperties = new HashMap(properties);
            // The masking is done on a copy, so the real map still holds the password that the
            // service needs.
            loggedProperties.replace("jespa.service.password", "****");
            log.debug("Completed map: " + loggedProperties.toString());
        }
    }

    //    computer account set on the last successful initialization

    public ComputerAccount getNtlmComputerAccount() {
        return this.ntlmComputerAccount;
    }

    /**
     * Parses the additional-parameters text. An IOException is only logged, and whatever was
     * loaded before it is returned.
     */
    private Properties readAdditionalParameters(String values) {
        Properties prop = new Properties();
        try {
            prop.load(new StringReader(values));
        } catch (IOException e) {
            log.error(e);
        }
        return prop;
    }

    /**
     * @return URIs to be stopped from further processing of this filter
     */
    private String[] getStopURIArray() {
        // A single stop path. The setup page is expected to work without NTLM, and reaching it
        // disables NTLM for this instance.
        return new String[]{"/secure/Setup!default.jspa"};
    }

    /**
     * @return the Global Referrer Array
     */
    protected String[] getGlobalReferrerArray() {
        return GLOBAL_REFERRER_ARRAY;
    }

    /**
     * From the incoming request, determine if NTLM filtering is required.
     * <p>
     * If the request has a 'BASIC' Authorization header present, then the request contains TT Basic Auth credentials. In which case this filter
     * will not be used, as it will simply interpret this as an invalid Authorization header.
     *
     * @param hreq the incoming HTTP request
     * @return whether NTLM filtering is required (true or false)
     */
    public boolean needsFiltering(HttpServletRequest hreq) {
        // The checks run from cheap, configuration-based exclusions to per-request state: method,
        // global flag, domain, REST, IP, custom auth, Basic header, User-Agent, opt-out cookie,
        // test mode, session user, form login, URI rules and finally OAuth. The first check that
        // returns decides the result. HEAD requests always pass through without authentication.
        if (hreq.getMethod() != null && hreq.getMethod().equalsIgnoreCase("head")) {
            if (log.isDebugEnabled()) log.debug("Pass through HEAD request as is");
            return false; // dont authenticate HEAD requests
        }

        // Once a stop URI has disabled NTLM, every later request on this instance skips
        // authentication.
        if (!isNTLMEnabled) {
            // if log level allows warnings, print the warning message only once
            if (log.isEnabledFor(Level.WARN) && !NTLMDisabledWarningServed) {
                NTLMDisabledWarningServed = true;
                log.warn("NTLM disabled?  check above for possible hints");
            }
            return false;
        }

        // Compares the request's server name, which is the host the client used, exactly against
        // the configured domains.
        if (!excludedDomains.isEmpty()) {
            String serverName = hreq.getServerName();
            if (log.isInfoEnabled()) log.info(serverName);
            if (excludedDomains.contains(serverName)) {
                if (log.isDebugEnabled())
                    log.debug("EasySSO Auth: needsNTLM - excluded domain [" + serverName + "]");
                return false;
            }
        }

        if (advancedFilterComponent.isIgnoreRestRequest(hreq)) {
            log.debug("EasySSO Auth: needsNTLM - Ignore REST request due to Advanced Configuration");
            return false;
        }

        if (ipFilterStorage.isRequestToIgnore(hreq)) {
            log.debug("needsNTLM: Filtered by IPFiltering");
            return false;
        }

        if (customAuthComponent.isDisableNTLMKerberos(hreq)) {
            log.debug("needsNTLM: Disabled NTLM/Kerberos by custom auth");
            return false;
        }

        // is a BASIC Authorization credentials present?
        String auth = hreq.getHeader(AUTHORIZATION);
        // Only the exact prefix "Basic " with a capital B counts, so Basic credentials go to the
        // application instead of the NTLM handshake.
        if (auth != null && auth.startsWith("Basic ")) {
            if (log.isDebugEnabled())
                log.debug("EasySSO Auth: needsNTLM - basic authorization is being attempted.");
            return false;
        }

        String userAgent = hreq.getHeader(USER_AGENT);
        if (userAgentFilterComponent.isUserAgentToIgnore(userAgent)) {
            log.debug("EasySSO Auth: needsNTLM - Ignoring based on User-Agent rules");
            return false;
        }

        // A matching opt-out cookie disables NTLM for this request
        if (advancedFilterComponent.isCookieFilteringEnabled()) {

            Cookie[] cookies = hreq.getCookies();
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    // Only the first cookie named easysso-optout is checked. The loop stops after
                    // it whether or not its value opts out.
                    if (cookie.getName().equals("easysso-optout")) {
                        if (advancedFilterComponent.filterCookieValue(cookie.getValue())) {
                            if (log.isDebugEnabled())
                                log.debug("EasySSO Auth: Opt out cookie present - using basic auth");
                            return false;
                        }
                        break;
                    }
                }
            }
        }
        // Test mode returns true before the session-user check, so a user who is already logged in
        // can still run the NTLM test.
        if (TestModeHelper.getTestMode(hreq) != TestModeHelper.TEST_MODE.DEFAULT) {
            if (log.isDebugEnabled())
                log.debug("EasySSO Auth: needsNTLM - test mode enabled, will start ntlm");
            return true;
        }

        //if we already have an authenticated user, filter only when IE is renegotiating a POST
        if (log.isDebugEnabled()) log.debug("needsNTLM: do we have a user already?");
        // If the session already has a user, only an IE renegotiation POST goes through
        // authentication again; every other request with a user passes.
        Object user = principalUserHelper.getUserFromSession(hreq);
        if (user != null) {
            if (log.isDebugEnabled()) log.debug("needsNTLM: is IE renegotiating?");
            if (isIERenegociatingPOST(hreq)) {
                if (log.isDebugEnabled()) log.debug("needsNTLM: verdict = yes (IE POST re-negotiation");
                return true;
            } else {
                if (log.isDebugEnabled()) log.debug("needsNTLM: already authenticated as [" + user + "]");
                return false;
            }
        }
        // has user asked for login form?
        if (log.isDebugEnabled()) log.debug("needsNTLM: wants form login?");
        // An explicit form-login attempt wins over NTLM. It runs after the session check, so it
        // only matters for anonymous requests.
        if (wantsFormLogin(hreq)) {
            if (log.isDebugEnabled())
                log.debug("user wants plain form login for " + hreq.getRequestURL());
            return false;
        }
        if (log.isDebugEnabled()) log.debug("needsNTLM: is authentication actually required?");
        // This call can also switch NTLM off for good when the path is a stop URI.
        if (!isAuthenticationRequired(hreq)) {
            if (log.isDebugEnabled()) log.debug("authentication not needed for " + hreq.getRequestURI());
            return false;
        }

        // is a OAuth header present
        if (FilterTools.isOAuthHeaderPresent(hreq)) {
            if (log.isDebugEnabled())
                log.debug("OAuth headers detected for " + hreq.getRequestURI());
            return false;
        }

        if (log.isDebugEnabled()) log.debug("needsNTLM: verdict = yes");
        return true;
    }

    /**
     * Perform basic null checks to determine if form login is used.
     *
     * @param _req the incoming HTTP request
     * @return true if os_password is part of the parameters or os_authType is equal to basic
     */
    private boolean wantsFormLogin(HttpServletRequest _req) {
        // Any os_password parameter counts, even an empty one. os_authType must equal "basic"
        // exactly, with case taken into account.
        if (_req.getParameter(OS_PASSWORD) != null) {
            if (log.isDebugEnabled())
                log.debug("request " + _req.getServletPath() + " provided os_password");
            return true;
        }
        if ((_req.getParameter(OS_AUTHTYPE) != null)
                && (OS_AUTHTYPE_BASIC.equals(_req.getParameter(OS_AUTHTYPE)))) {
            if (log.isDebugEnabled())
                log.debug("request " + _req.getServletPath() + " required basic authentication");
            return true;
        }
        return false;
    }

    /**
     * Check if the performed request presents a stop uri. Such URIs are usually are on the set up of an application so they should not interfere
     * on the NTLM processing. <P> Also, some pages are always shared from Anonymous basis, so when someone clicks on them, he doesn't land into
     * a login page.
     *
     * @param _req the servlet request
     * @return whether filtering is required (<code>true</code> or <code>false</code>)
     */

    private boolean isAuthenticationRequired(HttpServletRequest _req) {
        // The servlet path, not the full URI, is compared exactly against both sets.
        String path = _req.getServletPath();
        if (stopURISet.contains(path)) {
            // Disabling here is permanent for this instance. needsFiltering then returns false for
            // every request, as the warning below says.
            isNTLMEnabled = false;
            if (log.isEnabledFor(Level.WARN)) {
                log.warn("Disabling NTLM login, detected stop URI (usually setup) " + path);
                log.warn("If you want NTLM, you'll need to restart your application");
            }
            return false;
        }
        if (globalAllowedURISet.contains(path)) {
            return false;
        }
        // With no Referer header the request is authenticated, since none of the referrer
        // exemptions below can apply.
        String referer = _req.getHeader(REFERER);
        if (referer == null) {
            return true;
        }

        //Do not Authenticate when the referer is one of the global referrers
        String[] globalReferrerArray = getGlobalReferrerArray();
        // This is a substring match. For example, a Referer containing
        // "/plugins/servlet/easysso/optout" anywhere skips authentication.
        for (String globalReferrer : globalReferrerArray) {
            if (referer.contains(globalReferrer)) {
                return false;
            }
        }

        // A Referer that ends with the login or logout ending skips authentication. A null ending
        // disables that half of the test.
        String loginEndURI = applicationInfoService.getLoginURIEnding();
        String logoutEndURI = applicationInfoService.getLogoutURIEnding();
        //Do not Authenticate if referer is login or logout page
        return (loginEndURI == null || !referer.endsWith(loginEndURI)) &&
                (logoutEndURI == null || !referer.endsWith(logoutEndURI));
    }

    /**
     * Pass the properties to the init method of the security service.
     */
    public synchronized void init(Object securityService, Map properties) {
        // Nothing happens if the service is null or has no init(Map) method, because getMethod
        // then returns null and invokeMethod returns without calling. synchronized keeps
        // concurrent callers from running the service's init at the same time.
        Method init = getMethod(securityService, "init", Map.class);
        invokeMethod(securityService, init, properties);
    }

    public void doFilter(Object securityService, ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

        // The wrapper records whether the service reached the filter chain, and the catch block
        // uses that to decide how to handle a failure.
        final FilterChainWrapper wrapper = new FilterChainWrapper(filterChain);
        // The SPNEGO component is made available through the static holder for the length of this
        // call and cleared again in the finally block below.
        SPNEGOSecurityComponent.spnegoSecurityComponent.set(this.spnegoSecurityComponent);

        try {
            try {
                // The method is looked up again on every request. If it cannot be found, the
                // request is neither filtered nor passed to the chain.
                Method doFilter = getMethod(securityService, "doFilter", ServletRequest.class, ServletResponse.class, FilterChain.class);
                invokeMethod(securityService, doFilter, servletRequest, servletResponse, wrapper);
            } catch (Exception e) {
                Throwable cause = e.getCause();
                // Once the chain has run, the application may already have written to the
                // response, so redirecting or running the chain again is no longer possible.
                if (wrapper.isFiltered()) {
                    //If the request is aborted by the client - just log it and return
                    if (cause != null && "ClientAbortException".equals(cause.getClass().getSimpleName())) {
                        if (log.isDebugEnabled()) log.debug("ClientAbortException: ", e);
                        return;
                    } else if (servletResponse.isCommitted()) {
                        // the data has been sent to the client already, and there is nothing we can do.
                        if (log.isDebugEnabled())
                            log.debug("Call to HttpSecurityService failed after the filter chain was called.", e);
                        else if (log.isInfoEnabled())
                            log.info("Call to HttpSecurityService failed after the filter chain was called. Increase logging level to debug to see the details of failure");
                    } else {
                        // The service's own IOException or ServletException is rethrown unchanged.
                        // Any other cause is wrapped in a ServletException.
                        if (cause instanceof IOException) {
                            throw (IOException) cause;
                        } else if (cause instanceof ServletException) {
                            throw (ServletException) cause;
                        } else {
                            throw new ServletException("Call to HttpSecurityService failed after the filter chain was called.", e);
                        }
                    }

                } else { // the exception happened before doing the filter chain, thus nothing was sent to the client. Resume filtering.
                    try {
                        // on an authorization failure (code 7) redirect to the fallback location
                        int code = -1;
                        // invokeMethod has already unwrapped the security service's exception
                        if (cause != null) {
                            // Reads a declared field named "code" from the cause's own class. If
                            // there is no such field, control jumps to the catch below, which logs
                            // the problem and continues to the chain. With no cause, code stays -1
                            // and no redirect happens.
                            Field codeField = cause.getClass().getDeclaredField("code");
                            codeField.setAccessible(true);
                            Object codeValue = codeField.get(cause);
                            code = (int) codeValue;
                        }
                        if (code == 7) {
                            // Public URLs are not redirected. They fall through to the chain, so
                            // anonymous access still works.
                            if (!applicationInfoService.isUrlPublic(servletRequest)) {
                                HttpServletResponse response = (HttpServletResponse) servletResponse;
                                boolean isTestMode = TestModeHelper.getTestMode((HttpServletRequest) servletRequest) != TestModeHelper.TEST_MODE.DEFAULT;
                                // Comes from the properties that init built. It may be null if
                                // init never set a fallback location.
                                String fallbackLocation = getFallbackLocation(isTestMode);
                                response.sendRedirect(fallbackLocation);
                                return;
                            } else {
                                // the URL is public, allow access
                                log.debug("Allowing access to public URL: " + ((HttpServletRequest) servletRequest).getRequestURI());
                            }
                        }
                    } catch (NoSuchFieldException | IllegalAccessException ex) {
                        log.debug("Unable to get code field from target exception", ex);
                    }
                    // otherwise just move on with filtering.
                    if (log.isDebugEnabled())
                        log.debug("Call to HttpSecurityService failed before the filter chain was called, will forward to chain.", e);
                    else if (log.isInfoEnabled())
                        log.info("Call to HttpSecurityService failed before the filter chain was called, will forward to chain. Increase logging level to debug to see the details of failure");
                    // The original chain is used here, not the wrapper. This is the only place the
                    // request continues after a failure before the chain ran.
                    filterChain.doFilter(servletRequest, servletResponse);
                }
            } finally {
                SPNEGOSecurityComponent.spnegoSecurityComponent.remove();
            }
        } catch (SocketException e) {
            if (log.isDebugEnabled()) log.debug("SocketException: ", e);
            return;
        }
    }

    /**
     * Chooses between the two fallback keys that initMapFromSettings wrote. Both are read through
     * getProperty, which returns null when the key is missing.
     */
    private String getFallbackLocation(boolean isTestMode) {
        if (isTestMode) {
            return getProperty("fallback.location.testmode");
        } else {
            return getProperty("fallback.location");
        }
    }

    /**
     * Tries public methods first, including inherited ones, and then methods declared on the
     * service's own class. A null service or no match gives null, which invokeMethod treats as "do
     * nothing".
     */
    private Method getMethod(Object securityService, String methodName, Class<?>... params) {
        if (securityService == null) {
            return null;
        }

        try {
            return securityService.getClass().getMethod(methodName, params);
        } catch (NoSuchMethodException e) {
            try {
                return securityService.getClass().getDeclaredMethod(methodName, params);
            } catch (NoSuchMethodException ex) {
                // no method found, however we want to get going anyway
                return null;
            }
        }
    }

    /**
     * Unwraps InvocationTargetException so that the thrown RuntimeException's cause is the
     * service's own exception. doFilter and init depend on that when they inspect e.getCause().
     */
    private void invokeMethod(Object securityService, Method method, Object... args) {
        if (method == null) {
            return;
        }

        try {
            method.invoke(securityService, args);
        } catch (IllegalAccessException e) {
            log.error("CyviNo EasySSO: Error invoking Method (1) " + e.getMessage(), e);
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (log.isDebugEnabled())
                log.debug("CyviNo EasySSO: Error invoking Method (2) " + cause, e);
            throw new RuntimeException(cause);
        }
    }

    /**
     * Wrapping the filter chain so that we known when we need to filter the request manually.
     */
    private class FilterChainWrapper implements FilterChain {

        /**
         * Set before delegating, so it is true even when the chain itself throws.
         */
        private boolean filtered;
        private FilterChain chain;

        public FilterChainWrapper(FilterChain chain) {
            this.chain = chain;
            filtered = false;
        }

        @Override
        public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse) throws IOException, ServletException {
            filtered = true;
            chain.doFilter(servletRequest, servletResponse);
        }

        public boolean isFiltered() {
            return filtered;
        }
    }

    /**
     * Falls back to the "jespa."-prefixed key. For example, getProperty("log.level") first looks
     * up "log.level" and then "jespa.log.level". Returns null before the first init.
     */
    public String getProperty(final String name) {
        if (properties == null) {
            return null;
        }
        Object value = properties.get(name);
        if (value == null && !name.startsWith("jespa.")) {
            value = properties.get("jespa." + name);
        }

        if (value == null) {
            return null;
        }

        return value.toString();
    }
}
