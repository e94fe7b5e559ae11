/*
 * Bridges the plugin's sign-on flow to Bamboo's session, Seraph and Crowd APIs, and is exported as
 * the PrincipalUserHelper service. Session state lives in two attributes whose names come from
 * ApplicationInfoService: a logged-in key holding the Principal and a logged-out marker.
 * putPrincipalInSessionContext sets the first and clears the second, and getUserFromSession reads
 * them with the marker taking priority. The other methods delegate to SAL for user lookup, to
 * Seraph for authorisation and login events, and to Crowd for the application and its LDAP-backed
 * directories.
 */
package org.cyvino.bamboo.plugins.easysso;

import bucket.user.UserAccessor;

import com.atlassian.crowd.embedded.api.ApplicationFactory;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.application.ApplicationDirectoryMapping;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.seraph.auth.LoginReason;
import com.atlassian.seraph.config.SecurityConfig;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.atlassian.seraph.util.SecurityUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.PrincipalUserHelper;
import org.cyvino.easysso.user.UserWrapper;

@Component
@ExportAsService(PrincipalUserHelper.class)
public class PrincipalUserHelperImpl implements PrincipalUserHelper {

    private static final Logger log = Logger.getLogger(PrincipalUserHelperImpl.class);
    private final UserManager userManager;
    private final ApplicationInfoService applicationInfoService;
    private final UserAccessor userAccessor;
    private final ApplicationFactory applicationFactory;


    @Autowired
    public PrincipalUserHelperImpl(UserManager userManager, ApplicationInfoService applicationInfoService, UserAccessor userAccessor) {
        this.userManager = userManager;
        this.applicationInfoService = applicationInfoService;
        this.userAccessor=userAccessor;
        // ApplicationFactory is fetched from ComponentLocator once, at construction, rather than
        // injected. It must therefore already be registered when this component is created.
        this.applicationFactory = ComponentLocator.getComponent(ApplicationFactory.class);

    }

    /**
     * Given a HttpServletRequest, try and retrieve the {@see Principal} user object from session
     *
     * @param httpServletRequest Request to retrieve user from
     * @return Principal, or null if not found
     */
    @Override
    public Object getUserFromSession(HttpServletRequest httpServletRequest) {
        String METHOD = "getUserFromSession : ";
        boolean dbg = log.isDebugEnabled();
        //Try and retrieve from session
        try {
            // getSession() creates a session when none exists, so this check never sees a null
            // session. The logged-out marker wins even when a Principal is still stored.
            if (null != httpServletRequest.getSession().getAttribute(applicationInfoService.getLoggedOutKeyAttribute())) {
                //Yes the user has a LOGGED_OUT_KEY attribute present. eg has been logged out.
                //return null; regardless if user object present or not

                if (dbg)
                    log.debug(METHOD + "Session found; user has already logged out. eg has LOGGED_OUT_KEY in session");

                return null;
            }

            //No LOGGGED_OUT_KEY. is the LOGGED_IN_KEY present (eg. is the user 'already inside')
            final Principal principal = (Principal) httpServletRequest.getSession().getAttribute(applicationInfoService.getLoggedInKeyAttribute());

            if (dbg) {
                if (principal == null)
                    log.debug(METHOD + "Session found; BUT it has no Principal in it");
                else
                    log.debug(METHOD + "Session found; '" + principal.getName() + "' is present");
            }

            return principal;
        } catch (Exception e) {
            log.warn(METHOD + "Exception when retrieving user from session: " + e, e);
        }

        return null;
    }

    @Override
    public Principal getUser(String username) {
        return userManager.resolve(username);
    }

    @Override
    public void disableSeraphFiltering(HttpServletRequest httpServletRequest) {
        SecurityUtils.disableSeraphFiltering(httpServletRequest);
    }

    //eg Role Mapper stuff
    @Override
    public boolean isAuthorised(HttpServletRequest httpServletRequest, Principal principal, UserWrapper userWrapper) {
        // Whether login is allowed is decided by Seraph's configured role mapper for this
        // principal and request.
        return SecurityConfigFactory.getInstance().getRoleMapper().canLogin(principal, httpServletRequest);
    }

    @Override
    public void triggerLoginEvent(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, HttpSession httpSession, Principal retUser) {
        // Expects Seraph's config to be stored in the servlet context under seraph_config. The
        // elevated security guard is told of the success by username, and then the request and
        // response are stamped with LoginReason.OK.
        SecurityConfig securityConfig = (SecurityConfig) httpServletRequest.getSession().getServletContext().getAttribute("seraph_config");
        securityConfig.getElevatedSecurityGuard().onSuccessfulLoginAttempt(httpServletRequest, retUser.getName());
        LoginReason.OK.stampRequestResponse(httpServletRequest, httpServletResponse);
    }

    @Override
    public void triggerBeforeUserAuthenticateEvent(String username) {
// bamboo no event for before authentication
    }


    @Override
    public Principal getLoggedInPrincipalFromRequest(HttpServletRequest httpServletRequest) {
        // Unlike getUserFromSession, this ignores the logged-out marker and catches no exceptions.
        // It can therefore return a Principal for a session that is marked as logged out.
        return (Principal) httpServletRequest.getSession().getAttribute(applicationInfoService.getLoggedInKeyAttribute());
    }

    @Override
    public UserWrapper getUserWrapper(String username) {
        // The user returned by UserAccessor is wrapped as it is; if that user is null, isActive on
        // the wrapper will throw.
        return new BambooUserWrapper(userAccessor.getUser(username));
    }

    @Override
    public Application getApplication() throws ApplicationNotFoundException {
        return applicationFactory.getApplication();


    }

    @Override
    public Iterable<Directory> getActiveLdapDirectories(Application application) {
        List<Directory> directories = new ArrayList<Directory>();
        for (ApplicationDirectoryMapping mapping : application.getApplicationDirectoryMappings()) {
            Directory from = mapping.getDirectory();
            // Keeps only active directories whose type is DELEGATING or CONNECTOR, in mapping
            // order. For example, given an active internal directory, an inactive connector and an
            // active delegating directory, only the delegating one is returned.
            if (from.isActive() && (from.getType().equals(DirectoryType.DELEGATING) || from.getType().equals(DirectoryType.CONNECTOR))) {
                directories.add(from);
            }
        }
        return directories;
    }

    @Override
    public void putPrincipalInSessionContext(HttpServletRequest httpServletRequest, Principal principal) {
        //Mark the principal as logged in and clear any logged-out marker
        HttpSession httpSession = httpServletRequest.getSession();

        httpSession.setAttribute(applicationInfoService.getLoggedInKeyAttribute(), principal);
        // Setting an attribute to null removes it, so getUserFromSession returns this principal
        // from now on.
        httpSession.setAttribute(applicationInfoService.getLoggedOutKeyAttribute(), null);
    }
}
