/*
 * Servlet filter that acts only when a SAML entity exists and allows SAML. A session that is
 * queued or past its expiry is invalidated and the user is redirected to login without running the
 * chain. On an SP-initiated logout for a SAML user, the chain runs with a wrapped response, then
 * the session is invalidated and the logout is sent on unless the session had already expired. All
 * other requests pass through unchanged.
 */
package org.cyvino.easysso.interfaces;

import com.atlassian.annotations.security.UnrestrictedAccess;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.cyvino.easysso.integration.filtering.SAMLLogoutResponseWrapper;
import org.cyvino.easysso.saml.SAMLCache;
import org.cyvino.easysso.saml.SAMLComponent;
import org.cyvino.easysso.saml.SAMLEntity;
import org.cyvino.easysso.saml.SAMLProcessorException;
import org.cyvino.easysso.saml.SAMLStorage;
import org.cyvino.easysso.saml.SAMLUserSessionData;
import org.cyvino.easysso.saml.SAMLUtilities;

@UnrestrictedAccess
public class SAMLFilter implements Filter {
    /**
     * Logs under SAMLComponent's category, not this class's.
     */
    private static final Logger log = Logger.getLogger(SAMLComponent.class);

    private final SAMLComponent samlComponent;
    private final SAMLStorage samlStorage;
    private final SAMLCache samlCacheComponent;

    public SAMLFilter(SAMLComponent samlComponent, SAMLStorage samlStorage, SAMLCache samlCacheComponent) {
        this.samlComponent = samlComponent;
        this.samlStorage = samlStorage;
        this.samlCacheComponent = samlCacheComponent;
    }

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;

        SAMLEntity samlEntity = samlStorage.getSAMLEntity();
        if (samlEntity != null && samlEntity.isSamlAllow()) {
            // Passing false never creates a session; null means the request has none.
            HttpSession httpSession = httpServletRequest.getSession(false);
            // Either condition ends the request with a redirect; the chain is not called.
            if (samlCacheComponent.isSAMLSessionInQueue(request) || SAMLUtilities.shouldExpireSession(httpSession)) {
                if (httpSession != null) {
                    try {
                        // Throws IllegalStateException if the session was already invalidated, for
                        // example by a concurrent request, so that case is only logged.
                        httpSession.invalidate();
                    } catch (IllegalStateException e) {
                        log.debug("Session already invalid");
                    }
                }
                samlComponent.redirectToLogin((HttpServletResponse) response);
                return;
            } else if (samlComponent.shouldPerformSPInitiatedSingleLogout(request)) {
                if (httpSession != null) {
                    try {
                        // Both attributes are read before the chain runs and before invalidation,
                        // because an invalidated session no longer returns them.
                        String username = (String) httpSession.getAttribute("cyvino_saml_user");
                        SAMLUserSessionData samlUserSessionData = (SAMLUserSessionData) httpSession.getAttribute("cyvino_saml_session_data");
                        // Without a SAML user, control falls through to the normal chain call at
                        // the end.
                        if (username != null) {
                            chain.doFilter(request, new SAMLLogoutResponseWrapper(httpServletResponse));
                            // Checked before invalidate because it reads the session, which cannot
                            // be read after invalidation.
                            boolean afterSessionNotOnOrAfter = SAMLUtilities.shouldExpireSession(httpSession);
                            try {
                                httpSession.invalidate();
                            } catch (IllegalStateException e) {
                                log.debug("Session already invalid");
                            }
                            if (afterSessionNotOnOrAfter) {
                                log.debug("After SessionNotOnOrAfter time - session invalidated, but not forwarded to IdP");
                            } else {
                                try {
                                    samlComponent.doLogoutSPInitiated(samlUserSessionData, httpServletRequest, httpServletResponse);
                                } catch (SAMLProcessorException e) {
                                    log.error("Could not perform SP initiated logout", e);
                                }
                            }
                            // Returning here prevents the chain from running a second time below.
                            return;
                        }
                    } catch (IllegalStateException e) {
                        log.debug("Session already invalid");
                    }
                } else {
                    // After logging, the request still continues down the normal chain.
                    log.error("Could not perform SP initiated logout. The session was not found");
                }
            }
        }
        chain.doFilter(request, response);
    }

    public void destroy() {
    }
}
