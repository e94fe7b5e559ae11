/*
 * Serves the SAML endpoint for both GET and POST, after looking up the SAML settings for the
 * request. A SAMLResponse is accepted only from a logged-in user whose name matches the session
 * attribute "cyvino_saml_user"; that user is then sent back to the RelayState page. A
 * SAMLRequest is handled only as an IdP logout: the matching session is invalidated and
 * SAMLComponent answers the IdP. getRedirectURL limits redirect targets to the canonical base URL,
 * relative paths, or the system whitelist when enabled. Every rejected case logs a fresh reference
 * id and goes to the failure page.
 */
package org.cyvino.easysso.saml.servlets;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.saml.SAMLComponent;
import org.cyvino.easysso.saml.SAMLEntity;
import org.cyvino.easysso.saml.SAMLFilterResult;
import org.cyvino.easysso.saml.SAMLProcessorException;
import org.cyvino.easysso.saml.SAMLStorage;
import org.cyvino.easysso.saml.SAMLUtilities;
import org.cyvino.easysso.saml.actions.SAMLIdPLogoutRequest;
import org.cyvino.easysso.saml.actions.SAMLManager;
import org.cyvino.easysso.saml.actions.SAMLProcessorInterface;
import org.cyvino.easysso.troubleshooting.TestModeHelper;

/**
 * SAML endpoint servlet, redirects back to the originally requested page once the user
 * was established via SAML and handles IdP-initiated logout requests.
 */

@UnrestrictedAccess
@Component
public class SAMLTempServlet extends HttpServlet {
    /**
     * Request parameter holding the page to return to, read by getRedirectURL for both login and
     * logout responses.
     */
    public static final String RELAY_STATE = "RelayState";
    /**
     * Query parameter whose value is turned into the URL fragment by getURLWithHash; its name is
     * matched without regard to case.
     */
    private static final String HASH_PARAM = "easyssohash";
    private final SAMLStorage samlStorage;
    private final SAMLComponent samlComponent;
    private final UserManager userManager;
    private final ApplicationProperties applicationProperties;
    private final SAMLManager samlManager;
    private final ApplicationInfoService applicationInfoService;

    @Autowired
    public SAMLTempServlet(SAMLStorage samlStorage, SAMLComponent samlComponent,
                           UserManager userManager, ApplicationProperties applicationProperties,
                           SAMLManager samlManager, ApplicationInfoService applicationInfoService
    ) {
        this.samlStorage = samlStorage;
        this.samlComponent = samlComponent;
        this.userManager = userManager;
        this.applicationProperties = applicationProperties;
        this.samlManager = samlManager;
        this.applicationInfoService = applicationInfoService;
    }

    private static final Logger log = Logger.getLogger(SAMLTempServlet.class);

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        processRequest(request, response);
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        processRequest(request, response);
    }

    /**
     * Moves the value of the first easyssohash query parameter into the fragment and drops every
     * easyssohash parameter, keeping the others in order. For example "/p?a=1&easyssohash=x"
     * becomes "/p?a=1#x". The pre-check is a substring match on the whole URL, so a URL that only
     * mentions the text in a value is still rebuilt, with no fragment change. On a
     * URISyntaxException the input is returned unchanged.
     */
    public String getURLWithHash(String url) {
        if (!StringUtils.containsIgnoreCase(url, HASH_PARAM)) {
            return url;
        }
        try {
            URIBuilder uriBuilder = new URIBuilder(url);
            List<NameValuePair> queryParams = uriBuilder.getQueryParams();
            String hashValue = null;
            // queryParams was captured above, so clearing and re-adding only the non-hash pairs is
            // what removes the hash parameter from the query.
            uriBuilder.clearParameters();
            for (NameValuePair p : queryParams) {
                String value = p.getValue();
                if (HASH_PARAM.equalsIgnoreCase(p.getName())) {
                    // Only the first occurrence counts; later duplicate hash parameters are
                    // discarded without being used.
                    if (hashValue == null) {
                        hashValue = value;
                    }
                } else {
                    uriBuilder.addParameter(p.getName(), value);
                }
            }
            // An empty hash value still removes the parameter but sets no fragment, so any
            // fragment already in the URL stays.
            if (hashValue != null && !hashValue.isEmpty()) {
                uriBuilder.setFragment(hashValue);
            }
            // toASCIIString percent-encodes any non-ASCII characters, so the returned URL may
            // differ textually from the input even when nothing was moved.
            return uriBuilder.build().toASCIIString();
        } catch (URISyntaxException e) {
            log.error("URI syntax error found", e);
            return url;
        }
    }

    /**
     * The base URL itself or a path below it; a longer name that merely begins with it does not
     * count.
     */
    private static boolean isBaseUrlOrBelow(String url, String baseUrl) {
        return url.equals(baseUrl) || url.startsWith(baseUrl + "/");
    }

    /**
     * For logout responses the RelayState is used if it is a relative path, is the base URL or a
     * path below it, or is whitelisted for an entity that uses the system whitelist; otherwise, or
     * when it is missing, the login URI ending is returned. For other responses the result
     * defaults to the base URL, and the chosen URL always goes through getURLWithHash.
     */
    public String getRedirectURL(HttpServletRequest request, boolean logoutResponse) {
        String originalUrl = request.getParameter(RELAY_STATE);
        String baseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL);
        String redirectUrl = baseUrl;

        // The logout branch returns early and skips both shouldRedirectToBaseURL and the hash
        // conversion.
        if (logoutResponse) {
            if (originalUrl != null) {
                // A relative RelayState such as "/browse/X" becomes the base URL followed by
                // "/browse/X".
                if (originalUrl.startsWith("/")) {
                    return baseUrl + originalUrl;
                }
                if (isBaseUrlOrBelow(originalUrl, baseUrl)) {
                    return originalUrl;
                }
                SAMLEntity samlEntity = samlStorage.getEntityByRequest(request);
                if (samlEntity != null && samlEntity.isUseSystemWhitelist()
                        && applicationInfoService.isURLInSystemWhitelist(originalUrl)) {
                    return originalUrl;
                }
                log.debug("RelayState on Logout Response points outside the application. Redirect to login page");
                return applicationInfoService.getLoginURIEnding();
            } else {
                log.debug("No RelayState on Logout Response. Redirect to login page");
                return applicationInfoService.getLoginURIEnding();
            }
        }

        // When shouldRedirectToBaseURL rejects the RelayState, the base URL is returned without
        // the hash conversion.
        if (originalUrl != null && !samlComponent.shouldRedirectToBaseURL(originalUrl)) {
            if (isBaseUrlOrBelow(originalUrl, baseUrl)) {
                redirectUrl = originalUrl;
            } else {
                if (originalUrl.startsWith("/")) {
                    redirectUrl = baseUrl + originalUrl;
                } else {
                    // check if system whitelist should be applied
                    SAMLEntity samlEntity = samlStorage.getEntityByRequest(request);
                    // Without a matching entity, or when the whitelist is off or does not contain
                    // the URL, redirectUrl keeps the base URL.
                    if (samlEntity != null && samlEntity.isUseSystemWhitelist()) {
                        if (applicationInfoService.isURLInSystemWhitelist(originalUrl)) {
                            redirectUrl = originalUrl;
                        }
                    }
                }
            }
            // Runs on whichever target was chosen above, including the base URL fallback.
            redirectUrl = getURLWithHash(redirectUrl);

        }
        return redirectUrl;
    }

    /**
     * Decides among the failure page, a redirect to the original page, or an IdP-initiated logout,
     * based on the entity's settings and on which SAML parameter is present.
     */
    private void processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Created before any check so that every log line and failure page for this request share
        // one reference id.
        String errorId = SAMLUtilities.createID();
        // Resolved per request; a missing entity or one with SAML disallowed ends at the failure
        // page via the two outermost else branches.
        SAMLEntity samlEntity = samlStorage.getEntityByRequest(request);

        if (samlEntity != null) {
            if (samlEntity.isSamlAllow()) {
                String samlResponse = request.getParameter("SAMLResponse");
                String samlRequest = request.getParameter("SAMLRequest");
                // A request carrying both parameters is rejected before either is examined.
                if (samlResponse != null && samlRequest != null) {
                    log.error("Both SAMLResponse and SAMLRequest parameters are present in the HTTP Request - a possible hacking attempt? Reference id: " + errorId);
                    samlComponent.redirectToFailPage(request, response, errorId);
                } else if (samlResponse != null) {
                    //Let's see whether user is authenticated
                    UserProfile user = userManager.getRemoteUser(request);
                    // getSession(false) never creates a session, so an unauthenticated request
                    // without one gets null here.
                    HttpSession httpSession = request.getSession(false);
                    // With no remote user, the SAMLResponse is accepted only when the request
                    // attribute "LogoutResultResponseFromIdP" is set, and then the logout rules of
                    // getRedirectURL apply.
                    if (user != null) {
                        if (httpSession != null) {
                            // In test mode the flag is reset to DEFAULT and the user is redirected
                            // before the username comparison, so only one request per test run
                            // takes this path.
                            if (TestModeHelper.getTestMode(request).equals(TestModeHelper.TEST_MODE.TESTING)) {
                                TestModeHelper.setTestMode(request, TestModeHelper.TEST_MODE.DEFAULT);
                                response.sendRedirect(getRedirectURL(request, false));
                                return;
                            }
                            //In that case we expect that user was already authenticated via SAML
                            Object usernameEstablishedViaSAML = httpSession.getAttribute("cyvino_saml_user");
                            // A missing attribute or one that is not a String is treated as no
                            // SAML login and fails.
                            if (usernameEstablishedViaSAML instanceof String) {
                                // The comparison ignores case, so "Alice" in the session matches a
                                // remote user "alice".
                                if (((String) usernameEstablishedViaSAML).equalsIgnoreCase(user.getUsername())) {
                                    //All checks done. The System can redirect only once user was already approved.
                                    response.sendRedirect(getRedirectURL(request, false));
                                } else {
                                    log.error("Username in the HTTP Request <" + user.getUsername() + "> doesn't match the username <" + usernameEstablishedViaSAML + "> established via SAML - a possible hacking attempt? Reference id: " + errorId);
                                    samlComponent.redirectToFailPage(request, response, errorId);
                                }
                            } else {
                                log.error("Authenticated HTTP Request to the SAML endpoint but no user established via SAML - a possible hacking attempt? Reference id: " + errorId);
                                samlComponent.redirectToFailPage(request, response, errorId);
                            }
                        } else {
                            log.error("Authenticated HTTP Request to the SAML endpoint but no session - a possible hacking attempt? Reference id: " + errorId);
                            samlComponent.redirectToFailPage(request, response, errorId);
                        }
                    } else {
                        // The user is not authenticated
                        if(request.getAttribute("LogoutResultResponseFromIdP") != null) {
                            // Needed for the SLO logout flow
                            response.sendRedirect(getRedirectURL(request, true));
                        } else {
                            // User that possesses SAMLResponse doesn't have authenticated session and it is not logout response
                            log.error("Anonymous HTTP Request to the SAML endpoint - a possible hacking attempt? Reference id: " + errorId);
                            samlComponent.redirectToFailPage(request, response, errorId);
                        }
                    }
                } else if (samlRequest != null) {
                    try {
                        log.debug("saml request received");
                        // Any SAMLProcessorException here or from process() below is caught by the
                        // outer handler and ends at the failure page.
                        SAMLProcessorInterface samlProcessor = samlManager.getProcessor(samlRequest, request, response);
                        if (samlProcessor.isLogoutRequest()) {
                            log.debug("saml request is a logout");

                            SAMLIdPLogoutRequest samlLogoutRequest = (SAMLIdPLogoutRequest) samlProcessor;

                            // may throw SAMLProcessorException
                            samlLogoutRequest.process();

                            // The session indexes are read only after process() has returned
                            // without throwing.
                            List<String> sessionIndexes = samlLogoutRequest.getSessionIndexes();
                            HttpSession httpSession = request.getSession(false);
                            // for debugging, helps to understand each logout
                            if (httpSession != null) {
                                String currentSessionIndex = SAMLUtilities.getSAMLSessionIndex(httpSession);
                                if (log.isDebugEnabled()) {
                                    log.debug("saml logout request has http session with ID = " + httpSession.getId() + ", and with attached SAML Session " + currentSessionIndex);
                                }
                                if (log.isDebugEnabled()) {
                                    log.debug("saml logout request for saml sessions: " + String.join(", ", sessionIndexes));
                                }

                                // Only the current session is invalidated, and only when its SAML
                                // session index is among those named in the logout request; other
                                // requests' sessions are not touched here.
                                if (currentSessionIndex != null && sessionIndexes.contains(currentSessionIndex)) {
                                    // the current http session has a saml session index that is being logged out, so it needs to be cleaned up
                                    try {
                                        log.debug("saml logout request - session invalidation attempted");
                                        // An already invalidated session throws
                                        // IllegalStateException, which is only logged so the
                                        // logout answer is still sent.
                                        httpSession.invalidate();
                                    } catch (IllegalStateException e) {
                                        log.warn("Couldn't invalidate for request because " + e.getMessage());
                                    }
                                }
                            } else {
                                log.debug("saml logout request has no http session, not attempting invalidation");

                            }
                            // The logout request's id is passed to doLogoutIdPInitiated, which
                            // produces the answer to the IdP.
                            String requestId = samlLogoutRequest.getRequestId();
                            try {
                                SAMLFilterResult samlFilterResult = samlComponent.doLogoutIdPInitiated(request, response, requestId);
                                // Any result other than REDIRECT is treated as a failure and the
                                // browser is sent to the failure page.
                                if (samlFilterResult != SAMLFilterResult.REDIRECT) {
                                    assert false; // Normally would never reach here
                                    log.fatal("Won't send logout response. Reference id: " + errorId);
                                    samlComponent.redirectToFailPage(request, response, errorId);
                                }
                            } catch (SAMLProcessorException e) {
                                log.fatal("Could not send logout response. Reference id: " + errorId, e);
                                samlComponent.redirectToFailPage(request, response, errorId);
                            }
                        } else {
                            // SAML requests other than logout requests are never processed by this
                            // endpoint.
                            log.error("A SAML Request arrived that is not a LogoutRequest - a possible hacking attempt? Reference id: " + errorId);
                            samlComponent.redirectToFailPage(request, response, errorId);
                        }
                    } catch (SAMLProcessorException e) {
                        log.fatal("Could not process saml request Reference id: " + errorId, e);
                        samlComponent.redirectToFailPage(request, response, errorId);
                    }
                } else {
                    log.error("Neither SAMLResponse and SAMLRequest parameters are present in the HTTP Request to the SAML endpoint - a possible hacking attempt? Reference id: " + errorId);
                    samlComponent.redirectToFailPage(request, response, errorId);
                }
            } else {
                // The client address is included so the log line can be matched to the settings
                // lookup that refused it.
                log.error("SAML is disabled for address " + request.getRemoteAddr() + " Reference id: " + errorId);
                samlComponent.redirectToFailPage(request, response, errorId);
            }
        } else {
            log.error("No settings found for address " + request.getRemoteAddr() + " Reference id: " + errorId);
            samlComponent.redirectToFailPage(request, response, errorId);
        }
    }
}
