/*
 * Works out the request's user when the application has not already logged one in. It tries, in
 * turn, a custom-auth username, a SAML response, an X.509 username request attribute, a test-mode
 * remote user and an NTLM-authenticated remote user. It then passes the request down the filter
 * chain, except after a SAML redirect. Every source funnels into establishPrincipalWithUser, which
 * looks the name up (importing from LDAP if needed), checks that the user is active and
 * authorised, optionally updates their details, then replaces the session and stores the principal
 * in it. Test mode runs the same checks but leaves login state and authentication events alone.
 * The URL excludes and the invalidation exclude list are read once, at construction.
 */
package org.cyvino.easysso;

import com.atlassian.crowd.model.user.User;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.advancedfilter.api.AdvancedFilterComponent;
import org.cyvino.easysso.customauth.CustomAuthComponent;
import org.cyvino.easysso.filter.FilterTools;
import org.cyvino.easysso.saml.SAMLComponent;
import org.cyvino.easysso.saml.SAMLFilterResult;
import org.cyvino.easysso.troubleshooting.TestModeHelper;
import org.cyvino.easysso.user.EasySSOUserService;
import org.cyvino.easysso.user.LdapUserValidator;
import org.cyvino.easysso.user.SevereUserProcessException;
import org.cyvino.easysso.user.UserProcessException;
import org.cyvino.easysso.user.UserUpdateDetails;
import org.cyvino.easysso.user.UserWrapper;

@Component
public class PrincipalUserComponent {
    /**
     * Session key of the NTLM provider state. Its mere presence is what makes processPrincipalUser
     * accept getRemoteUser() as the NTLM user.
     */
    public static final String JESPA_FILTER_PROVIDER_STATE = "jespa.provider.state";

    /**
     * Session attribute that indicates authentication by this plugin
     */
    public static final String AUTH_BY_EASYSSO = "easysso.authorized";

    /**
     * Result of establishPrincipalWithUser. NOT_FOUND means no name was given or no user was found
     * even after LDAP import. CANT_BE_USED means the user exists but is inactive or unauthorised,
     * failed a severe update, or the session could not be replaced.
     */
    public enum UserStatus {
        ESTABLISHED,
        NOT_FOUND,
        CANT_BE_USED;
    }

    private static final Logger log = Logger.getLogger(PrincipalUserComponent.class);
    private final CustomAuthComponent customAuthComponent;
    private final AdvancedFilterComponent advancedFilterComponent;
    private final ApplicationInfoService applicationInfoService;
    private final EasySSOUserService userService;
    private final PrincipalUserHelper principalUserHelper;
    private final LdapUserValidator ldapUserValidator;
    private final SAMLComponent samlComponent;
    private final TwoFactorComponent twoFactorComponent;
    /**
     * Session attribute names that sessionInvalidator leaves out when it copies attributes into
     * the replacement session.
     */
    private final List<String> invalidationExcludeList;
    /**
     * Default exclude URL patterns, split on commas. Only the X.509 path consults them, through
     * shouldExclude.
     */
    private String[] excludes;
    private FilterTools filterTools = null;

    @Autowired
    public PrincipalUserComponent(final CustomAuthComponent customAuthComponent, final AdvancedFilterComponent advancedFilterComponent, final ApplicationInfoService applicationInfoService, final EasySSOUserService userService, final PrincipalUserHelper principalUserHelper, final LdapUserValidator ldapUserValidator, final SAMLComponent samlComponent, final TwoFactorComponent twoFactorComponent) {
        this.customAuthComponent = customAuthComponent;
        this.advancedFilterComponent = advancedFilterComponent;
        this.applicationInfoService = applicationInfoService;
        this.userService = userService;
        this.principalUserHelper = principalUserHelper;
        this.ldapUserValidator = ldapUserValidator;
        this.samlComponent = samlComponent;
        this.twoFactorComponent = twoFactorComponent;
        this.invalidationExcludeList = applicationInfoService.invalidationExcludeList();
        this.excludes = applicationInfoService.getDefaultExcludes().split(",");
        this.filterTools = new FilterTools();
    }

    public void processPrincipalUser(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse, final FilterChain chain) throws IOException, ServletException {

        final TestModeHelper.TEST_MODE testMode = TestModeHelper.getTestMode(httpServletRequest);

        // A TESTING request that still carries START_TEST runs the normal flow. In test mode the
        // existing session is ignored, so a user who is already logged in cannot short-circuit the
        // test.
        final boolean isTestModeEnabled = (testMode == TestModeHelper.TEST_MODE.TESTING) && (httpServletRequest.getParameter("START_TEST") == null);

        Principal principal = null;
        HttpSession session = httpServletRequest.getSession(false);
        if (isTestModeEnabled) {
            session = null;
        }

        // already logged in?
        if (session != null) {
            log.debug("Got session");
            principal = getUserFromSession(httpServletRequest);
        }

        // principal can only be non-null when session was non-null, so the session dereference
        // below never sees null.
        if (principal != null) {
            // Only sessions that this component logged in get the success status, the Seraph
            // bypass and the Persistent-Auth header re-applied on each request. Sessions the
            // application logged in itself are left untouched.
            if (session.getAttribute(AUTH_BY_EASYSSO) != null) {
                // Set Auth Status in http request
                httpServletRequest.setAttribute("os_authstatus", "success");
                principalUserHelper.disableSeraphFiltering(httpServletRequest);
                httpServletResponse.setHeader("Persistent-Auth", "true");
            }
            if (log.isDebugEnabled())
                log.debug("Already authenticated by application: " + principal.getName());
        } else {
            log.debug("EasySSO Auth: Not yet authenticated by application");
            boolean principalEstablished = false;

            // Filled in lazily and cached, so the exclusion check runs at most once per request
            // and only when an X.509 name is present.
            Boolean shouldExclude = null;

            // Attempt to establish principal from custom authentication
            final String customAuthUsername = customAuthComponent.getCustomAuthUsername(httpServletRequest);
            // An empty custom name counts as none. A name that fails to establish still lets the
            // later sources be tried.
            if (customAuthUsername != null && !customAuthUsername.isEmpty()) {
                if(log.isDebugEnabled())
                    log.debug("EasySSO Auth: Custom Authentication username present: " + customAuthUsername);
                principalEstablished = establishPrincipalWithUser(httpServletRequest, httpServletResponse, session, customAuthUsername) == UserStatus.ESTABLISHED;
            }

            // Attempt to establish principal from SAML response
            if (!principalEstablished) {
                // This component is passed in so the SAML handling can call
                // establishPrincipalWithUser itself. REDIRECT returns without calling
                // chain.doFilter, so the request ends here. Any other non-success result falls
                // through to the next source.
                final SAMLFilterResult filterResult = samlComponent.processSAML(this, httpServletRequest, httpServletResponse);
                if (SAMLFilterResult.SUCCESS == filterResult) {
                    principalEstablished = true;
                } else if (SAMLFilterResult.REDIRECT == filterResult) {
                    return;
                }
            }

            // Attempt to establish principal from X.509 request attribute
            if (!principalEstablished) {
                // Excluded URLs and ignored REST requests skip the X.509 login but still continue
                // down the chain at the end.
                final String x509Username = (String) httpServletRequest.getAttribute("org.cyvino.x509.username");
                if (x509Username != null && !x509Username.isEmpty()) {
                    if (shouldExclude == null)
                        shouldExclude = shouldExclude(httpServletRequest);
                    if (!shouldExclude) {
                        if(log.isDebugEnabled())
                            log.debug("EasySSO Auth: X.509 username present: " + x509Username);
                        principalEstablished = establishPrincipalWithUser(httpServletRequest, httpServletResponse, session, x509Username) == UserStatus.ESTABLISHED;
                    }
                }
            }

            // Test mode
            if (!principalEstablished && isTestModeEnabled) {
                // Checks the container's remote user. On failure, FAIL is recorded in a session,
                // and getSession() creates that session if the request has none.
                principalEstablished = establishPrincipalWithUser(httpServletRequest, httpServletResponse, session, httpServletRequest.getRemoteUser()) == UserStatus.ESTABLISHED;
                if (!principalEstablished) {
                    httpServletRequest.getSession().setAttribute("easysso_test_result", TestModeHelper.TEST_RESULT.FAIL);
                }
            }

            // NTLM
            if (!principalEstablished && !isTestModeEnabled) {
                if (session != null) {

                    // - check if there is a NTLM state. eg. the user has been
                    // authenticated
                    final Object state = session.getAttribute(JESPA_FILTER_PROVIDER_STATE);
                    if (state != null) {
                        log.debug("EasySSO Auth: NTLM State present");
                        if(log.isDebugEnabled())
                            log.debug("Remote user: " + httpServletRequest.getRemoteUser());
                        principalEstablished = establishPrincipalWithUser(httpServletRequest, httpServletResponse, session, httpServletRequest.getRemoteUser()) == UserStatus.ESTABLISHED;
                    }
                } else
                    log.debug("EasySSO Auth: No session");
            }
        }

        // - proceed with the chain
        log.debug("Delegating to Default Chain");

        // Reached on every path except a SAML redirect, whether or not a principal was
        // established.
        chain.doFilter(httpServletRequest, httpServletResponse);

    }

    /**
     * True when the request matches a default exclude pattern or is a REST request the advanced
     * filter ignores. The REST check is skipped once a pattern matches.
     */
    public boolean shouldExclude(final HttpServletRequest httpServletRequest){
        return filterTools.shouldExcludeUrlPattern(httpServletRequest, excludes) || advancedFilterComponent.isIgnoreRestRequest(httpServletRequest);
    }

    /**
     * Replaces the session with a fresh one that carries over every attribute not in the exclude
     * list, breaking the link with the session used before login. Returns null only when the
     * response is already committed. A missing session, or one that is already invalid, just
     * yields a new session.
     */
    @Nullable
    public static HttpSession sessionInvalidator(@Nonnull final HttpServletRequest httpServletRequest, @Nonnull final HttpServletResponse response, final HttpSession session, List<String> invalidationExcludeList) {
        // try to invalidate the session and create a new one carrying over
        // the attributes that are not excluded
        if (response.isCommitted()) {
            log.warn("Tried to invalidate session but response already committed");
            return null;
        }

        if (session == null) {
            log.warn("EasySSO Auth: Tried to invalidation session but no session provided");
            return httpServletRequest.getSession(true);
        }

        // a new session is also created when isNew() throws IllegalStateException
        try {
            // A session created during this request has no earlier use to separate from, so it is
            // kept as is. isNew() throws IllegalStateException on an invalidated session, and that
            // case also gets a new session.
            if (session.isNew()) {
                return session;
            }
        } catch (final IllegalStateException e) {
            log.warn("EasySSO Auth: Couldn't invalidate for request because " + e.getMessage());
            return httpServletRequest.getSession(true);
        }

        if (invalidationExcludeList == null) {
            invalidationExcludeList = Collections.emptyList();
        }

        // Attribute values are captured before invalidate(), because the old session can no longer
        // be read afterwards. For example, with attributes A, B and C and excludes [B], the new
        // session receives A and C.
        final Map<String, Object> sessionContents = new HashMap<String, Object>();
        final Enumeration<String> attributeNames = session.getAttributeNames();

        if(log.isDebugEnabled())
            log.debug("invalidating session from request: " + httpServletRequest.getMethod() + " " + session.getId() + " " + httpServletRequest.getRequestURI() + " ");

        while (attributeNames.hasMoreElements()) {
            final String name = attributeNames.nextElement();
            if(log.isDebugEnabled())
                log.debug("Session attribute: " + name);
            if (!invalidationExcludeList.contains(name)) {
                sessionContents.put(name, session.getAttribute(name));
            }
        }

        try {
            session.invalidate();
            // After invalidate(), getSession(true) hands this request a new session.
            final HttpSession newSession = httpServletRequest.getSession(true);

            for (final String key : sessionContents.keySet()) {
                newSession.setAttribute(key, sessionContents.get(key));
            }

            return newSession;
        } catch (final IllegalStateException e) {
            // If invalidation or copying hits an already-invalid session, a new session is
            // returned without retrying the copy.
            log.warn("Couldn't invalidate for request because " + e.getMessage());
            return httpServletRequest.getSession(true);
        }
    }

    /**
     * Wraps the bare name in UserUpdateDetails built by the Builder with only the name set.
     */
    public UserStatus establishPrincipalWithUser(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse, final HttpSession session, final String username) {
        return establishPrincipalWithUser(httpServletRequest, httpServletResponse, session, new UserUpdateDetails.Builder().setUserName(username).build());
    }

    public UserStatus establishPrincipalWithUser(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse, HttpSession session, final UserUpdateDetails updateDetails) {

        User validationResult = null;

        String username = updateDetails.getUserName();

        // Unlike processPrincipalUser, this ignores START_TEST. Any TESTING request is handled as
        // test-only, which skips session replacement, login state and authentication events.
        boolean testOnly = TestModeHelper.getTestMode(httpServletRequest).equals(TestModeHelper.TEST_MODE.TESTING);

        if (username == null || username.isEmpty()) {
            if (log.isDebugEnabled())
                log.debug("EasySSO Auth: No remote username provided.");
            return UserStatus.NOT_FOUND;
        } else {

            // validate that the user exists in the system
            Principal principalUser = principalUserHelper.getUser(username.toLowerCase());
            if (principalUser == null) {
                principalUser = principalUserHelper.getUser(username);
            }

            if (principalUser == null) {
                // try to get user from any active LDAP
                // directories and "import" them.

                validationResult = ldapUserValidator.validateLdapUserAndTriggerBeforeUserAuthenticatedEvent(username.toLowerCase());

                if (validationResult != null) {
                    principalUser = principalUserHelper.getUser(username.toLowerCase());
                }

                if (principalUser == null) {
                    validationResult = ldapUserValidator.validateLdapUserAndTriggerBeforeUserAuthenticatedEvent(username);
                    if (validationResult != null) {
                        principalUser = principalUserHelper.getUser(username);
                    }
                }
            }

            if (principalUser == null) {
                if (log.isDebugEnabled())
                    log.debug(String.format("EasySSO Auth: No such user with username %s known to application", username));
                return UserStatus.NOT_FOUND;
            }

            if(log.isDebugEnabled())
                log.debug("EasySSO Auth: Recognized remote user: " + principalUser.getName());

            // validationResult is non-null only when the LDAP path found the user and already
            // fired the event. So the event is fired here only for users found directly, and never
            // in test mode.
            if (validationResult == null && !testOnly) {
                // dont trigger before user authenticated twice
                principalUserHelper.triggerBeforeUserAuthenticateEvent(principalUser.getName());
            }

            // check the user is active
            final UserWrapper userWrapper = principalUserHelper.getUserWrapper(principalUser.getName());
            // A user with no wrapper is rejected the same way as an inactive one.
            if (userWrapper == null || !userWrapper.isActive()) {
                if (log.isDebugEnabled())
                    log.debug(String.format("EasySSO Auth: User with username %s is not active in application", principalUser.getName()));
                return UserStatus.CANT_BE_USED;
            }

            if (updateDetails.attemptAnyUpdates()) {
                // Attempt to create/update any user groups as
                // requested
                try {
                    if (log.isDebugEnabled())
                        log.debug(String.format("EasySSO Auth: Update user details option status: Update Email: %s, Update FullName: %s, Create Groups: %s, Remove Groups: %s, Update Groups: %s",
                                updateDetails.isAttemptUpdateEmail(),
                                updateDetails.isAttemptUpdateFullName(),
                                updateDetails.isCreatingGroups(),
                                updateDetails.isRemovingGroups(),
                                updateDetails.isUpdatingGroups()));
                    // The update uses the application's canonical name instead of the name that
                    // was supplied, and passes testOnly through to the service.
                    userService.updateUserDetails(
                            UserUpdateDetails.Builder.fromExisting(updateDetails).setUserName(principalUser.getName()).build(),
                            testOnly);
                } catch (SevereUserProcessException e) {
                    log.error("EasySSO Auth: Failed to update user groups for user " + principalUser.getName(), e);
                    // A severe failure rejects the login. A plain UserProcessException is only
                    // logged, and the login continues.
                    return UserStatus.CANT_BE_USED;
                } catch (UserProcessException e) {
                    // The group update failure was not severe enough to
                    // fully decline the user but still log it.
                    log.warn("EasySSO Auth: Failed to update user groups for user " + principalUser.getName());
                }
            }

            // Users already found through LDAP above skip this second LDAP pass, which does not
            // fire the event.
            if (validationResult == null) {
                // map any groups users directly from AD as requested
                ldapUserValidator.validateLdapUserAndDontTriggerBeforeUserAuthenticatedEvent(principalUser.getName());
            }

            if (!testOnly) {
                // notify that the user has authenticated
                ldapUserValidator.triggerUserAuthenticatedEvent(principalUser.getName());
            }

            // - final - check that this user is authorized within
            // the application
            if (!principalUserHelper.isAuthorised(httpServletRequest, principalUser, userWrapper)) {
                // Reached when isAuthorised rejects the user. By then the update, the LDAP pass
                // and the authenticated event have already run.
                if (log.isDebugEnabled())
                    log.debug(String.format("EasySSO Auth: Remote user with username %s is not authorized in application", principalUser.getName()));
                return UserStatus.CANT_BE_USED;
            }

            // A test records the established name only on a session that already exists. No
            // session is created, so a request without a session keeps no result.
            if (testOnly) {
                // This attribute helps us complete the test by telling the servlet the user
                final HttpSession existingRequestSession = httpServletRequest.getSession(false);
                if (existingRequestSession != null)
                    existingRequestSession.setAttribute("easysso_test_established_user", principalUser.getName());
                else
                    log.debug("EasySSO Auth: session on request is null, can not set TEST_RESULT_ESTABLISHED_USER_ATTRIBUTE ");

            }

            /*
             * Now we have:
             *
             * a) Established that the remote username provided is a known user
             * in the application b) User is authorized in the application
             * c) User is marked as active
             *
             * Invalidate / create Session to break link with old
             * session then create Authentication event which results
             * in the new session user
             */
            if (!testOnly)
                session = sessionInvalidator(httpServletRequest, httpServletResponse, session, invalidationExcludeList);
            // A null here means the response was already committed, so the user is refused rather
            // than logged in on the old session.
            if (!testOnly && session == null) {
                log.info(String.format("Could not invalidate session, user with username %s cant be used right now", principalUser.getName()));
                return UserStatus.CANT_BE_USED;
            }

            // Order matters. The principal goes into the session context first, then TFA
            // suppression and the EasySSO marker are set on the replacement session, and the login
            // event fires last with that same session.
            if (!testOnly) {
                // user is authenticated, join the user up back in the sessions
                // so other filters can use it
                principalUserHelper.putPrincipalInSessionContext(httpServletRequest, principalUser);

                // disable TFA on this session
                twoFactorComponent.suppressTFA(session);

                // processPrincipalUser checks this marker on later requests to re-apply the
                // success status and the Persistent-Auth header.
                session.setAttribute(AUTH_BY_EASYSSO, true);

                // Set Auth Status in http request
                httpServletRequest.setAttribute("os_authstatus", "success");
                principalUserHelper.disableSeraphFiltering(httpServletRequest);

                // trigger the login event
                principalUserHelper.triggerLoginEvent(httpServletRequest, httpServletResponse, session, principalUser);
            }
            return UserStatus.ESTABLISHED;
        }
    }

    /**
     * Returns null when the session carries the application's logged-out marker, when no principal
     * is found, or when any exception occurs, so callers never get an exception from here.
     * getSession() would create a session, but processPrincipalUser only calls this when one
     * already exists.
     */
    public Principal getUserFromSession(final HttpServletRequest httpServletRequest) {
        final String METHOD = "getUserFromSession : ";
        final boolean dbg = log.isDebugEnabled();

        Principal principal;
        try {
            if (httpServletRequest.getSession().getAttribute(applicationInfoService.getLoggedOutKeyAttribute()) != null) {
                // The user has already logged out
                if (dbg)
                    log.debug(METHOD + "Session found; user has already logged out. eg has LOGGED_OUT_KEY in session");
                return null;

            }

            /*
             * Try to get the logged in user from the request
             */
            principal = principalUserHelper.getLoggedInPrincipalFromRequest(httpServletRequest);

            if (dbg) {
                if (principal == null)
                    log.debug(METHOD + "EasySSO Auth: Session found; BUT it has no Principal in it");
                else
                    log.debug("EasySSO Auth: " + METHOD + "Session found; '" + principal.getName() + "' is present");
            }

            return principal;
        } catch (final Exception e) {
            log.warn("EasySSO Auth: " + METHOD + "Exception when retrieving user from session: " + e, e);
            return null;
        }
    }
}
