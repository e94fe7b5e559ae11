/*
 * Application-specific operations that the SSO login flow relies on: finding users by name,
 * checking whether they are active and authorised, firing before-authentication and login events,
 * and reading or storing the logged-in principal. PrincipalUserComponent calls them in a fixed
 * order. Lookups come first, and putPrincipalInSessionContext and triggerLoginEvent come last,
 * after the session has been replaced.
 */
package org.cyvino.easysso;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.model.application.Application;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.security.Principal;

import org.cyvino.easysso.user.UserWrapper;

public interface PrincipalUserHelper {
    /**
     * Retrieves a user from a session
     * @param httpServletRequest HttpServletRequest
     * @return User
     */
    Object getUserFromSession(final HttpServletRequest httpServletRequest);

    /**
     * Get user by name
     *
     * @param username username
     * @return Principal of the user
     */
    Principal getUser(final String username);

    /**
     * Called whenever this plugin marks a request as successful, both at login and on later
     * requests in a session it logged in.
     */
    void disableSeraphFiltering(HttpServletRequest httpServletRequest);

    /**
     * Check if the user has permission to use application
     * @param httpServletRequest httpServletRequest
     * @param usr The user
     * @param userWrapper UserWrapper Object
     * @return True if user is authorised, false if not
     */
    boolean isAuthorised(final HttpServletRequest  httpServletRequest, final Principal usr, final UserWrapper userWrapper);

    /**
     * Receives the replacement session created at login, not the session the request arrived with.
     */
    void triggerLoginEvent(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse, final HttpSession session, final Principal user);

    /**
     * Called with the application's canonical user name, only for users not already handled by the
     * LDAP validation that fires this event itself, and never in test mode.
     */
    void triggerBeforeUserAuthenticateEvent(final String username);

    /**
     * Retrieves logged in user from a request.  This can be 'set' by calling putPrincipalInSessionContext()
     * @param httpServletRequest HttpServletRequest
     * @return Retrieves a user from the request.  NULL if one doesn't exist
     */
    Principal getLoggedInPrincipalFromRequest(final HttpServletRequest httpServletRequest);

    /**
     * Callers treat a null result the same as an inactive user.
     */
    UserWrapper getUserWrapper(String username);

    Application getApplication() throws ApplicationNotFoundException;

    Iterable<Directory> getActiveLdapDirectories(Application app);

    /**
     * Stores the authenticated principal in the session context so that other filters can use it.
     *
     * @param httpServletRequest HttpServletRequest
     * @param principalUser the authenticated user
     */
    void putPrincipalInSessionContext(final HttpServletRequest httpServletRequest, final Principal principalUser);
}
