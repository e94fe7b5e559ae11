/*
 * Bridges incoming HTTP requests to SAML single sign-on: it decides whether a request should take
 * part, then either sends a login request to the identity provider or processes a SAMLResponse
 * parameter through processors obtained from SAMLManager. For a login response it tries each user
 * ID from the response in turn, logs the first known user in through PrincipalUserComponent, and
 * otherwise may create the user and then log them in. Per-user state is kept in HTTP session
 * attributes (session index, user name, session data, the stop-SSO choice, the fail reference),
 * and a request attribute stops the same request being processed twice. Every failure after a
 * session exists goes through redirectToFailPage, which behaves differently in test mode.
 */
package org.cyvino.easysso.saml;

import com.atlassian.sal.api.auth.LoginUriProvider;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.PrincipalUserComponent;
import org.cyvino.easysso.filter.FilterTools;
import org.cyvino.easysso.logging.LoggerComponent;
import org.cyvino.easysso.saml.actions.SAMLIdPLoginResponse;
import org.cyvino.easysso.saml.actions.SAMLManager;
import org.cyvino.easysso.saml.actions.SAMLProcessorInterface;
import org.cyvino.easysso.saml.actions.SAMLSPLoginRequest;
import org.cyvino.easysso.saml.actions.SAMLSPLogoutRequest;
import org.cyvino.easysso.saml.actions.SAMLSPLogoutResponse;
import org.cyvino.easysso.troubleshooting.TestModeHelper;
import org.cyvino.easysso.user.EasySSOUserService;
import org.cyvino.easysso.user.UserCreateException;
import org.cyvino.easysso.user.UserUpdateDetails;

/**
 * Spring builds this component through the constructor; its own fields are all final, so all state
 * that changes per request or per user lives in request and session attributes.
 */
@Component
public class SAMLComponent {

    /**
     * Session key for the IdP session index; establishUser writes it, and single logout is refused
     * while it is absent.
     */
    public static final String ESTABLISHED_SAML_SESSION = "cyvino_saml";
    /**
     * Session key for the logged-in user name; its presence is how
     * shouldPerformSPInitiatedSingleLogout tells that a SAML user is logged in.
     */
    public static final String ESTABLISHED_SAML_USER = "cyvino_saml_user";
    /**
     * Session key for the full SAMLUserSessionData object, stored alongside the two keys above in
     * the same step.
     */
    public static final String ESTABLISHED_SAML_SESSION_DATA = "cyvino_saml_session_data";
    /**
     * Request attribute set at the start of processSAML, so a request that reaches the filter
     * again (for example through a forward) returns IGNORE at once.
     */
    public static final String SAML_REPEAT_ATTRIBUTE = "org.cyvino.easysso.saml.repeat";
    /**
     * Paths that shouldRedirectToBaseURL treats as excluded in addition to the application's
     * IGNORE_LOGIN_ONLY list.
     */
    private static final String[] FAILPAGE_EXCLUDE = new String[]{"/plugins/servlet/easysso/saml/fail"};
    /**
     * Used both as the request parameter name and as the session attribute key that remembers the
     * user's choice to skip SSO.
     */
    private static final String STOP_SSO = "stopsso";
    private static final String RUN_SSO = "runsso";
    /**
     * Session key carrying the error reference ID to the fail page after the old session has been
     * invalidated.
     */
    public static final String SAML_FAIL_REFERENCE = "saml_fail_reference";
    /**
     * Request attribute set to true when the processed SAMLResponse was a logout response.
     */
    public static final String LOGOUT_RESULT_RESPONSE_FROM_IDP = "LogoutResultResponseFromIdP";

    private final SAMLStorage samlStorage;
    private final LoginUriProvider loginUriProvider;
    private final ApplicationInfoService applicationInfoService;
    private final EasySSOUserService userService;
    private final SAMLManager samlManager;

    private final static Logger log = Logger.getLogger(SAMLComponent.class);
    private final FilterTools filterTools;

    @Autowired
    public SAMLComponent(SAMLStorage samlStorage,
                         LoginUriProvider loginUriProvider,
                         ApplicationInfoService applicationInfoService,
                         EasySSOUserService userService,
                         SAMLManager samlManager) {
        this.samlStorage = samlStorage;
        this.loginUriProvider = loginUriProvider;
        this.applicationInfoService = applicationInfoService;
        this.userService = userService;
        this.samlManager = samlManager;

        //Try it with false first, which is the default. This gives us the original value.
        String oldProp = System.getProperty("org.opensaml.httpclient.https.disableHostnameVerification", "false");
        try {
            // Set the property only for the duration of the OpenSAML initialization, then restore it
            if (!oldProp.equals("true")) {
                // Only overwritten when it was not already "true", which means the restore below
                // is needed only in that same case.
                System.setProperty("org.opensaml.httpclient.https.disableHostnameVerification", "true");
            }
            // OpenSAML must be initialized once before any SAML objects are built or parsed by the
            // processors.
            InitializationService.initialize();
            if (!oldProp.equals("true")) {
                System.setProperty("org.opensaml.httpclient.https.disableHostnameVerification", oldProp);
            }
        } catch  (InitializationException e) {
            // An initialization failure is only logged; the component is still constructed and
            // later SAML calls will depend on the library's state.
            log.error("bootstrap");
        }

        this.filterTools = new FilterTools();
    }

    /**
     * Check if the SAML endpoint is allowed for the given HttpServletRequest.
     * @param request The http servlet request
     * @return true if the SAML endpoint is allowed
     */
    public boolean isSAMLEndpointAllowed(HttpServletRequest request) {
        // Both checks delegate to SAMLStorage, which decides per request from the stored
        // configuration.
        return samlStorage.isSAMLEndpointAllowed(request);
    }

    /**
     * Check if SAML is enabled for the given HttpServletRequest.
     * @param request The http servlet request
     * @return true if SAML is enabled
     */
    public boolean isSAMLEnabled(HttpServletRequest request) {
        return samlStorage.isSAMLEnabled(request);
    }

    public void toggleSAML(boolean enable) {
        samlStorage.toggleSAML(enable);
    }

    /**
     * Builds a one-line dump of all request headers for debug logging; a header with several
     * values yields one name=value pair per value, e.g. "Request Headers: Host=h | Cookie=*** | ".
     */
    public String headersToString(HttpServletRequest httpServletRequest) {
        if (httpServletRequest == null) {
            // A null request gives an empty string rather than an exception, so callers can log
            // the result unconditionally.
            return "";
        }
        StringBuilder message = new StringBuilder("Request Headers: ");

        Enumeration<String> headerNames = httpServletRequest.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String name = headerNames.nextElement();

            Enumeration<String> headers = httpServletRequest.getHeaders(name);
            while (headers.hasMoreElements()) {
                String value = headers.nextElement();
                // Don't write credentials or session cookies to the log
                if ("authorization".equalsIgnoreCase(name) || "cookie".equalsIgnoreCase(name)) {
                    value = "***";
                }
                message.append(name).append("=").append(value).append(" | ");
            }
        }
        return message.toString();
    }

    /**
     * Returns true when this request should bypass SSO, recording or clearing the user's choice in
     * the session as a side effect.
     */
    private boolean stopSSO(HttpServletRequest httpServletRequest) {
        // getSession(false) so that merely checking does not create a session for anonymous
        // traffic.
        HttpSession session = httpServletRequest.getSession(false);

        // The "stopsso" parameter lets a user skip SSO and use the normal login page.
        // The choice is kept in the session until "runsso" is passed.
        // If the configuration has the stop SSO setting enabled, the parameter is ignored.
        SAMLEntity samlEntity = samlStorage.getEntityByRequest(httpServletRequest);
        // When SAML is allowed and the stop-SSO setting is on, the parameter has no effect; a null
        // entity or disallowed SAML leaves the parameter working.
        boolean disabledStopSSO =
                samlEntity != null
                && samlEntity.isSamlAllow()
                && samlEntity.isSamlStopSSO();

        if (disabledStopSSO) {
            // clean up the session attr if stop_sso is disabled
            if (session != null) {
                // Clears a choice remembered before the setting was switched on, so it cannot take
                // effect later.
                session.removeAttribute(STOP_SSO);
            }

            return false;
        }

        // Only presence matters: "?stopsso" with an empty value also stops SSO.
        String stopSSO = httpServletRequest.getParameter(STOP_SSO);

        if (stopSSO != null) {
            if (session == null) {
                // A session is created here only because the choice must outlive this request.
                session = httpServletRequest.getSession();
            }

            session.setAttribute(STOP_SSO, true);

            return true;
        }

        if (session != null && session.getAttribute(STOP_SSO) != null) {
            // The runsso parameter clears the remembered choice and lets SSO run for this request.
            if (httpServletRequest.getParameter(RUN_SSO) != null) {
                session.removeAttribute(STOP_SSO);

                return false;
            }

            TestModeHelper.TEST_MODE testMode = TestModeHelper.getTestMode(httpServletRequest);

            // In TESTING mode the remembered choice is ignored for the request but left in the
            // session.
            if (testMode.equals(TestModeHelper.TEST_MODE.TESTING)) {

                log.debug("EasySSO Auth: Ignoring STOP_SSO because session is in Test Mode");

                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Builds an SP login request through SAMLManager and sends it; the returned result tells the
     * caller whether a response was already written.
     */
    public SAMLFilterResult doLogin(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws SAMLProcessorException {
        log.debug("EasySSO Auth: SAML SP LOGIN REQUEST created");
        SAMLSPLoginRequest samlRequest = samlManager.create(
                SAMLSPLoginRequest.class, httpServletRequest, httpServletResponse);
        return SAMLUtilities.send(samlRequest);
    }

    /**
     * SP-initiated logout: the request is given the stored session data so it can name the session
     * being ended at the IdP.
     */
    public SAMLFilterResult doLogoutSPInitiated(SAMLUserSessionData samlUserSessionData, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws SAMLProcessorException {
        log.debug("EasySSO Auth: SAML logging out, initiated by host");

        SAMLSPLogoutRequest samlRequest = samlManager.create(SAMLSPLogoutRequest.class, httpServletRequest, httpServletResponse);
        samlRequest.setSamlUserSessionData(samlUserSessionData);

        log.debug("EasySSO Auth: SAML SP LOG OUT REQUEST created");

        return SAMLUtilities.send(samlRequest);
    }

    /**
     * Answers a logout request started by the IdP; requestId is echoed so the IdP can match the
     * response to its request.
     */
    public SAMLFilterResult doLogoutIdPInitiated(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, String requestId) throws SAMLProcessorException {
        log.debug("EasySSO Auth: SAML logging out, initiated by IdP");

        SAMLSPLogoutResponse samlResponse = samlManager.create(SAMLSPLogoutResponse.class, httpServletRequest, httpServletResponse);
        samlResponse.setRequestId(requestId);

        log.debug("EasySSO Auth: SAML SP LOG OUT RESPONSE created");

        return SAMLUtilities.send(samlResponse);
    }

    /**
     * True only when logout is configured, a SAML user is logged in, the URI is the application's
     * logout URI, and a session index was stored, checked in that order.
     */
    public boolean shouldPerformSPInitiatedSingleLogout(ServletRequest servletRequest) {
        // The cast throws ClassCastException for a non-HTTP request.
        HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
        SAMLEntity samlEntity = samlStorage.getEntityByRequest(httpServletRequest);
        HttpSession httpSession = httpServletRequest.getSession(false);

        if (samlEntity == null || samlEntity.getSamlLogoutBindingType() == SAMLEntity.BindingType.DISABLED) {
            return false;
        }

        if (httpSession == null || httpSession.getAttribute(ESTABLISHED_SAML_USER) == null) {
            return false; //there is no user logged in
        }

        // A suffix match against the application's logout URI ending, so the check does not depend
        // on the context path.
        if (!httpServletRequest.getRequestURI().endsWith(applicationInfoService.getLogoutURIEnding())) {
            return false; // we're not trying to log out
        }

        // there is a logged in user and the user is trying to log out
        if (httpSession.getAttribute(ESTABLISHED_SAML_SESSION) == null) {
            // No session index persisted when the user was initially logged in, so we cannot log out with this IdP.
            log.warn("User is logged in and SAML logout is configured, but no session index present. Did IDP send session index in login response?");
            return false;
        }

        return true;
    }

    /**
     * Logs the user in with details that set only the user name, used when the configuration asks
     * for no email, name or group updates.
     */
    private PrincipalUserComponent.UserStatus establishUserWithoutUpdating(
            PrincipalUserComponent principalUserComponent,
            String userId, SAMLUserSessionData samlUserSessionData,
            HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse) throws IOException {

        return establishUser(principalUserComponent,
                samlUserSessionData,
                httpServletRequest,
                httpServletResponse,
                new UserUpdateDetails.Builder().setUserName(userId).build());
    }

    /**
     * Establishes the principal and, on success outside test mode, records the SAML session in the
     * new session; returns the status from PrincipalUserComponent or CANT_BE_USED.
     */
    private PrincipalUserComponent.UserStatus establishUser(
            PrincipalUserComponent principalUserComponent,
            SAMLUserSessionData samlUserSessionData,
            HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse,
            UserUpdateDetails updateDetails) throws IOException {

        // May be null; it is passed as the current session to the establishing call.
        HttpSession session = httpServletRequest.getSession(false);
        var establishedUser = principalUserComponent.establishPrincipalWithUser(
                httpServletRequest, httpServletResponse, session, updateDetails);
        var testMode = TestModeHelper.getTestMode(httpServletRequest);
        if (PrincipalUserComponent.UserStatus.ESTABLISHED == establishedUser && testMode.equals(TestModeHelper.TEST_MODE.DEFAULT)) {
            // Re-read after establishing, since that call may have created or replaced the session
            // and attributes must go on the one now in use.
            session = httpServletRequest.getSession(false);

            if (session == null) {
                log.error("EasySSO Auth: A new session hasn't been created. User can't be used.");

                return PrincipalUserComponent.UserStatus.CANT_BE_USED;
            }

            // All three keys are written together, and only here, so code reading one of them can
            // expect the others from the same login.
            session.setAttribute(ESTABLISHED_SAML_SESSION, samlUserSessionData.getSessionIndex());
            session.setAttribute(ESTABLISHED_SAML_USER, updateDetails.getUserName());
            session.setAttribute(ESTABLISHED_SAML_SESSION_DATA, samlUserSessionData);

        } else {
            // In test mode nothing is stored, so a test login leaves no SAML session for logout to
            // act on.
            if (!testMode.equals(TestModeHelper.TEST_MODE.DEFAULT)) {
                log.debug("EasySSO Test Mode: User session attributes not set for user " + updateDetails.getUserName());
            }
        }

        return establishedUser;
    }

    /**
     * Rewrites the IdP's user ID with a regex replacement when parsing is enabled; e.g. pattern
     * "^(\w+)-\d+$" and expression "$1" turn "ab-123" into "ab".
     */
    public static String parseUsername(String userId, SAMLEntity samlEntity) {
        if (samlEntity.isSamlParseUsername()) {
            String patternValue = samlEntity.getSamlParsePattern();
            String expression = samlEntity.getSamlUsernameExpression();

            log.debug(
                    String.format(
                            "EasySSO will parse username with pattern %s and get it with expression %s",
                            patternValue,
                            expression));

            // Both pattern and expression must be non-empty, otherwise the ID is returned
            // unchanged; an invalid pattern makes replaceAll throw PatternSyntaxException.
            if (patternValue != null && !patternValue.isEmpty() && expression != null && !expression.isEmpty()) {
                userId = userId.replaceAll(patternValue, expression);

                log.debug("Parsed Username is:" + userId);
            }
        }

        return userId;
    }

    /**
     * Main entry for each filtered request; returns IGNORE to let the request continue, SUCCESS
     * after a login, or REDIRECT after a response was sent.
     */
    public SAMLFilterResult processSAML(PrincipalUserComponent principalUserComponent,
                                        HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException {
        // Full URL including the query string, built once for the debug messages below.
        final String url = httpServletRequest.getRequestURL().append(httpServletRequest.getQueryString() == null ? "" : "?" + httpServletRequest.getQueryString()).toString();

        // Skip requests that were already processed (e.g. internal forwards)
        if (Boolean.TRUE.equals(httpServletRequest.getAttribute(SAML_REPEAT_ATTRIBUTE))) {
            log.debug("Internal forward detected, ignoring for SAML processing");
            return SAMLFilterResult.IGNORE;
        }

        // Set before every other check, so even a request that ends up ignored is not evaluated
        // again on a forward.
        httpServletRequest.setAttribute(SAML_REPEAT_ATTRIBUTE, true);

        // Check the stop SSO
        if (stopSSO(httpServletRequest)) {
            return SAMLFilterResult.IGNORE;
        }

        SAMLEntity samlEntity = samlStorage.getEntityByRequest(httpServletRequest);

        if (samlEntity == null || !samlEntity.isSamlAllow()) {
            if (log.isDebugEnabled()) {
                log.debug("Ignoring SAML for URL: " + url);
            }

            return SAMLFilterResult.IGNORE;
        }

        // Excluded paths are ignored even when SAML is allowed for this request.
        if (shouldExclude(httpServletRequest, samlEntity)) {
            if (log.isDebugEnabled()) {
                log.debug("Ignoring SAML Request. Cause: Excluded by URL path. URL: " + url);
            }
            return SAMLFilterResult.IGNORE;
        }

        // Requests carrying OAuth authorization headers are left to that mechanism.
        if (FilterTools.isOAuthHeaderPresent(httpServletRequest)) {
            if (log.isDebugEnabled()) {
                log.debug("Ignoring SAML. Cause: Authorization headers. URL: " + url);
            }
            return SAMLFilterResult.IGNORE;
        }

        // Presence of this parameter is what separates a response from the IdP from a normal page
        // request.
        String samlResponse = httpServletRequest.getParameter("SAMLResponse");

        if (log.isDebugEnabled()) {
            log.debug("Trying to access URL " + httpServletRequest.getRequestURL().append(httpServletRequest.getQueryString() == null ? "" : "?" + httpServletRequest.getQueryString()));
        }

        boolean samlTestCondition = TestModeHelper.getTestMode(httpServletRequest) != TestModeHelper.TEST_MODE.DEFAULT;

        // No SAML response to process, not in test mode and the login button setting
        // doesn't match the kind of request
        if (samlResponse == null
                && !samlTestCondition
                && (!samlEntity.isSamlLoginButton() || !SAMLUtilities.isSAMLButtonRequest(httpServletRequest))
                && (samlEntity.isSamlLoginButton() || SAMLUtilities.isSAMLButtonRequest(httpServletRequest))) {
            return SAMLFilterResult.IGNORE;
        }

        if (samlResponse == null) {
            if (log.isDebugEnabled()) {
                if (samlTestCondition) {
                    log.debug(String.format("EasySSO Auth: SAML Settings: %s", samlEntity.toJSON()));
                }

                log.debug("Attempting SAML auth for link: " + httpServletRequest.getRequestURL().append(httpServletRequest.getQueryString() == null ? "" : "?" + httpServletRequest.getQueryString()));
            }
        }

        // Makes sure a session exists before the login request is sent or a response is processed.
        httpServletRequest.getSession(true);

        // One reference ID per request, shared by every failure log entry and the fail page, so a
        // user's reference maps to one log line.
        String errorId = SAMLUtilities.createID();
        // Nothing to process, so send an AuthN request
        if (samlResponse == null) {
            if (log.isDebugEnabled()) {
                log.debug("EasySSO Auth: Sending SAML Auth Request: " + httpServletRequest.getRequestURL().append(httpServletRequest.getQueryString() == null ? "" : "?" + httpServletRequest.getQueryString()));
                log.debug(headersToString(httpServletRequest));
            }

            try {
                // With no response yet, the user is sent to the IdP and this request ends there.
                return doLogin(httpServletRequest, httpServletResponse);

            } catch (SAMLProcessorException e) {
                log.fatal("EasySSO Auth: Could not create login request", e);
                // A failure to build the request sends the user to the fail page, so the filter
                // must not continue the chain.
                redirectToFailPage(httpServletRequest, httpServletResponse, errorId);

                return SAMLFilterResult.REDIRECT;
            }
        }

        try {
            // Now we determine what kind of SAML action we are dealing with: a login response or a logout response.
            // For a login response the user is retrieved from it.
            SAMLProcessorInterface samlProcessor = this.samlManager.getProcessor(samlResponse, httpServletRequest, httpServletResponse);

            samlProcessor.process();

            if (samlProcessor.isLoginResponse()) {
                SAMLIdPLoginResponse samlProcessorResult = (SAMLIdPLoginResponse) samlProcessor;
                SAMLAuthData samlAuthData = samlProcessorResult.retrieveAuthData();
                // A login response without any user ID falls through to the error after this
                // block.
                if (samlAuthData.hasUserId()) {
                    List<String> userIds = samlAuthData.getAllUserIds();
                    String userId = null;

                    // Note: we touch the user's groups even if there is nothing to resync because the group structure
                    // might have changed and there might be no groups to sync across.
                    Set<String> resyncGroups = new HashSet<>();

                    if (samlEntity.isSamlSyncGroups()) {
                        resyncGroups.addAll(samlAuthData.getGroups());
                        resyncGroups.removeAll(samlEntity.getSamlIgnoreGroups());
                    }

                    if (samlEntity.isSamlUseDefaultGroupExistingUser()) {
                        resyncGroups.addAll(samlEntity.getSamlDefaultGroups());
                    }

                    // Computed once because the test mode can be changed by redirectToFailPage
                    // during the loop.
                    boolean testModeEnabled = TestModeHelper.getTestMode(httpServletRequest) == TestModeHelper.TEST_MODE.TESTING;

                    // Tries each ID in order: the first ESTABLISHED one wins, NOT_FOUND moves to
                    // the next, and any other status fails at once. For ["", "a", "b"] with only
                    // "b" known, "" is skipped, "a" is remembered and "b" logs in.
                    for (String uid : userIds) {

                        if (uid == null || uid.isEmpty()) {
                            log.debug("EasySSO Auth:  UID returned from SAML IDP is null, skipping");

                            continue;
                        }

                        // Parsing is applied per ID before lookup, so the same rule is used for
                        // the later creation attempt.
                        uid = parseUsername(uid, samlEntity);

                        SAMLUserSessionData samlUserSessionData = samlAuthData.getSamlUserSessionData();

                        // Group removal is tied to sync being on; groups are updated when any of
                        // the four group settings is on.
                        UserUpdateDetails updateDetails =
                                new UserUpdateDetails.Builder()
                                    .setUserName(uid)
                                    .setCreateGroups(samlEntity.isSamlCreateGroups())
                                    .setRemoveGroups(samlEntity.isSamlSyncGroups())
                                    .setUpdateGroups(
                                       samlEntity.isSamlUseDefaultGroupExistingUser()
                                       || samlEntity.isSamlUseDefaultGroupNewUser()
                                       || samlEntity.isSamlUseGroups()
                                       || samlEntity.isSamlSyncGroups())
                                    .setGroupNames(resyncGroups)
                                    .setAttemptUpdateEmail(samlEntity.isSamlUpdateEmailAttribute())
                                    .setAttemptUpdateFullName(samlEntity.isSamlUpdateFullNameAttribute())
                                    .setEmail(samlAuthData.getEmail())
                                    .setFullName(samlAuthData.getFullName())
                                    .build();

                        PrincipalUserComponent.UserStatus result;
                        // With no update requested, only the user name is passed, so attributes
                        // from the response are not applied.
                        if (updateDetails.attemptAnyUpdates()) {

                            result = establishUser(
                                    principalUserComponent,
                                    samlUserSessionData,
                                    httpServletRequest,
                                    httpServletResponse,
                                    updateDetails);

                        } else {
                            result = establishUserWithoutUpdating(
                                    principalUserComponent,
                                    uid,
                                    samlUserSessionData,
                                    httpServletRequest,
                                    httpServletResponse);
                        }

                        // User is found and was logged in
                        // exit the chain.
                        switch (result) {
                            case ESTABLISHED: {
                                HttpSession activeSession = httpServletRequest.getSession(false);
                                // In test mode success is recorded for the test pages, and the
                                // session expiry is not stored.
                                if (testModeEnabled) {
                                    if (activeSession != null) {
                                        httpServletRequest.getSession(false)
                                                .setAttribute("easysso_test_established_user",
                                                        updateDetails.getUserName());
                                    }
                                    return SAMLFilterResult.SUCCESS;
                                }
                                // The assertion's session end time, when present, is stored on the
                                // session under the shared expiry key.
                                Instant sessionNotOnOrAfter = samlProcessorResult.getNotOnOrAfter();
                                if (sessionNotOnOrAfter != null && activeSession != null) {
                                    activeSession.setAttribute(
                                            "org.cyvino.sso.session.not.after",
                                            sessionNotOnOrAfter);
                                }
                                return SAMLFilterResult.SUCCESS;
                            }
                            case NOT_FOUND: {
                                if (userId == null) {
                                    // Only the first not-found ID is kept, and that one is used
                                    // for creation if no ID logs in.
                                    userId = uid;
                                }

                                continue;
                            }
                            default: {
                                log.error("EasySSO Auth: User '" + uid + "' found but can't be logged in. " +
                                        "Reference id: " + errorId);

                                redirectToFailPage(httpServletRequest, httpServletResponse, errorId);

                                return SAMLFilterResult.REDIRECT;
                            }
                        }
                    }

                    // No usable user ID in the response
                    if (userId == null) {
                        log.fatal("EasySSO Auth: No user IDs in the response. " +
                                "Reference id: " + errorId);

                        assert false;

                        redirectToFailPage(httpServletRequest, httpServletResponse, errorId);
                        return SAMLFilterResult.REDIRECT;
                    }

                    // User is not found and we shouldn't create it
                    if (!samlEntity.isSamlCreateUser()) {
                        log.error("EasySSO Auth: Existing user cannot be found in the system: '" + userId
                                + "'. The 'Create user on successful login' setting is off. Reference id: " + errorId);

                        redirectToFailPage(httpServletRequest, httpServletResponse, errorId);
                        return SAMLFilterResult.REDIRECT;
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("EasySSO Auth: User is not in the system " + userId + " UserData: " + samlAuthData.toString());
                    }

                    //The user is not defined, we have to create one
                    String email = samlAuthData.getEmail();
                    // A user is never created without an email address.
                    if (email == null || email.equals("")) {
                        log.error("EasySSO Auth: Email is NULL or Empty. Could not create a user " + userId + ": " + samlAuthData.getFullName() + ". Reference id: " + errorId);

                        redirectToFailPage(httpServletRequest, httpServletResponse, errorId);
                        return SAMLFilterResult.REDIRECT;
                    }

                    try {
                        // Groups for a new user use the use-groups setting, unlike the sync
                        // setting used for existing users above.
                        Set<String> groups = new HashSet<>();
                        if (samlEntity.isSamlUseGroups()) {
                            groups.addAll(samlAuthData.getGroups());
                            groups.removeAll(samlEntity.getSamlIgnoreGroups());
                        }
                        // add the default groups to newly created users if configured
                        if (samlEntity.isSamlUseDefaultGroupNewUser()) {
                            groups.addAll(samlEntity.getSamlDefaultGroups());
                        }

                        // Create the user here.
                        Object user = userService
                                .createUser(
                                        userId,
                                        samlAuthData.getFullName(),
                                        email,
                                        groups,
                                        samlEntity.isSamlCreateGroups(),
                                        samlEntity.isSamlUseGroups(),
                                        testModeEnabled);

                        // In test mode a null user is expected and handled by the NOT_FOUND case
                        // below.
                        if (user == null && !testModeEnabled) {
                            log.fatal("EasySSO Auth: User was null after creation '" + userId +
                                    "'. Reference id: " + errorId);

                            redirectToFailPage(httpServletRequest, httpServletResponse, errorId);
                            return SAMLFilterResult.REDIRECT;
                        }

                        // After creation the user is logged in without updates, since the details
                        // were just set at creation.
                        switch (establishUserWithoutUpdating(
                                principalUserComponent,
                                userId,
                                samlAuthData.getSamlUserSessionData(),
                                httpServletRequest,
                                httpServletResponse))
                        {
                            case ESTABLISHED: {
                                assert !testModeEnabled;

                                Instant sessionNotOnOrAfter = samlProcessorResult.getNotOnOrAfter();

                                HttpSession updatedSession = httpServletRequest.getSession(false);
                                if (sessionNotOnOrAfter != null) {
                                    if (updatedSession != null) {
                                        updatedSession.setAttribute(
                                                "org.cyvino.sso.session.not.after",
                                                sessionNotOnOrAfter);
                                    }
                                }

                                return SAMLFilterResult.SUCCESS;
                            }
                            case NOT_FOUND: {
                                // In test mode the user is not really created, so NOT_FOUND counts
                                // as a successful test.
                                if (testModeEnabled) {
                                    log.debug(String.format("EasySSO Auth: User %s not created", userId));

                                    httpServletRequest.getSession(false).setAttribute("easysso_test_established_user", userId);

                                    return SAMLFilterResult.SUCCESS;
                                } else {
                                    log.fatal("Tried to create user, but then could not find the presumably created user '"
                                            + userId + "'. Reference id: " + errorId);

                                    redirectToFailPage(httpServletRequest, httpServletResponse, errorId);
                                    return SAMLFilterResult.REDIRECT;
                                }
                            }
                            default: {
                                log.error("User '" + userId +
                                        "' was found but could not be logged in. Reference id: " + errorId);

                                redirectToFailPage(httpServletRequest, httpServletResponse, errorId);
                                return SAMLFilterResult.REDIRECT;
                            }
                        }

                    } catch (UserCreateException e) {
                        log.fatal("EasySSO Auth: Could not create user '" + userId +
                                "'. Reference id: " + errorId);

                        redirectToFailPage(httpServletRequest, httpServletResponse, errorId);
                        return SAMLFilterResult.REDIRECT;
                    }
                }

                // Reached when the login response had no user ID at all.
                log.error("EasySSO Auth: Could not retrieve userId while processing SAML. Reference id: " + errorId);

                redirectToFailPage(httpServletRequest, httpServletResponse, errorId);
                return SAMLFilterResult.REDIRECT;

            } else if (samlProcessor.isLogoutResponse()) {
                // Logout responses are only flagged on the request; IGNORE lets later processing
                // in the chain finish the logout.
                httpServletRequest.setAttribute(LOGOUT_RESULT_RESPONSE_FROM_IDP, true);

                return SAMLFilterResult.IGNORE;

            } else {
                log.fatal("EasySSO Auth: Response was neither login nor logout while processing SAML. Reference id: " + errorId);

                assert false;

                redirectToFailPage(httpServletRequest, httpServletResponse, errorId);
                return SAMLFilterResult.REDIRECT;
            }

        } catch (SAMLProcessorException e) {
            log.fatal("EasySSO Auth: Could not process SAML response " + e.getMessage() + ". Reference id: " + errorId, e);

            redirectToFailPage(httpServletRequest, httpServletResponse, errorId);
            return SAMLFilterResult.REDIRECT;
        }
    }

    /**
     * True when the request matches the application's built-in exclude list for the chosen rule or
     * the entity's own exclude patterns.
     */
    private boolean shouldExclude(HttpServletRequest httpServletRequest, SAMLEntity samlEntity) {
        final String contextPath = httpServletRequest.getContextPath();
        // The SAML endpoint path itself is never excluded, so responses posted there are always
        // processed.
        if (httpServletRequest.getRequestURI().equals(contextPath + "/plugins/servlet/easysso/saml")) {
            return false;
        }

        SAMLURLExcludeRules rule = SAMLURLExcludeRules.DEFAULT;

        // The ignore-login rules apply only when the login button is off; the exclude-SD flag then
        // picks which of the two rules.
        if (!samlEntity.isSamlLoginButton() && samlEntity.isSamlIgnoreLogin()) {
            rule = samlEntity.isSamlExcludeSD() ? SAMLURLExcludeRules.IGNORE_LOGIN_NO_JSD : SAMLURLExcludeRules.IGNORE_LOGIN_ALL;
        }

        return filterTools.shouldExcludeUrlPattern(httpServletRequest, applicationInfoService.getSAMLExcludes(rule)) ||
                filterTools.shouldExcludeUrlPattern(httpServletRequest, samlEntity.getSamlExcludes());
    }

    /**
     * True when the URL matches the login-only exclude list or the fail page.
     */
    public boolean shouldRedirectToBaseURL(String url) {
        return filterTools.shouldExcludeUrlPattern(url, applicationInfoService.getSAMLExcludes(SAMLURLExcludeRules.IGNORE_LOGIN_ONLY))
                || filterTools.shouldExcludeUrlPattern(url, FAILPAGE_EXCLUDE);
    }

    public void redirectToLogin(HttpServletResponse response) throws IOException {
        // "/" is passed as the return target, so after login the user lands on the root.
        URI uri = URI.create("/");
        if (log.isDebugEnabled()) {
            log.debug("Redirecting to login " + uri);
        }
        response.sendRedirect(loginUriProvider.getLoginUri(uri).toASCIIString());
    }

    /**
     * Sends the user to the fail page with reference id, or in test mode to the test fail page;
     * test mode is reset either way.
     */
    public void redirectToFailPage(HttpServletRequest request, HttpServletResponse response, String id) throws IOException {
        // Taken before the test-mode check so the session can still be invalidated in the normal
        // branch.
        HttpSession currentSession = request.getSession(false);

        if (TestModeHelper.getTestMode(request) != TestModeHelper.TEST_MODE.DEFAULT) {
            // Reset first, so the next request is treated as a normal one.
            TestModeHelper.setTestMode(request, TestModeHelper.TEST_MODE.DEFAULT);

            String testLoginUUID = LoggerComponent.getTestId(request);

            // getSession() creates a session if none exists, so the FAIL result is always stored.
            request.getSession().setAttribute("easysso_test_result", TestModeHelper.TEST_RESULT.FAIL);

            response.sendRedirect(applicationInfoService.getBaseUrl() + "/plugins/servlet/easysso/test/fail?easysso-test-mode-logger-id=" + testLoginUUID);
        } else {

            if (currentSession != null) {
                try {
                    // Drops any half-built login state; a session already invalidated throws
                    // IllegalStateException, which is only logged.
                    currentSession.invalidate();
                } catch (IllegalStateException e) {
                    log.warn("Couldn't invalidate session because " + e.getMessage());
                }
            }

            // A fresh session is needed to carry the reference id to the fail page after the old
            // one was invalidated.
            HttpSession httpSession = request.getSession();

            httpSession.setAttribute(SAML_FAIL_REFERENCE, id);

            response.sendRedirect(applicationInfoService.getBaseUrl() + "/plugins/servlet/easysso/saml/fail");
        }
    }
}
