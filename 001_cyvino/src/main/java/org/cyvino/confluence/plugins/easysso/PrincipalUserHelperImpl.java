/*
 * Connects the SSO flow to Confluence's session, Seraph and Crowd handling. It stores and reads
 * the logged-in principal in the HTTP session, decides whether a user may log in, and announces a
 * completed login. Both session attribute names come from ApplicationInfoService: one holds the
 * principal and the other marks an explicit logout. getUserFromSession returns a user only after
 * putPrincipalInSessionContext has stored the principal and cleared that marker. triggerLoginEvent
 * then publishes the login and updates Seraph. Directory queries go through the embedded Crowd
 * application, whose DAO is fetched once in the constructor.
 */
package org.cyvino.confluence.plugins.easysso;

import com.atlassian.confluence.event.events.security.LoginEvent;
import com.atlassian.confluence.security.access.ConfluenceAccessManager;
import com.atlassian.confluence.security.seraph.ConfluenceUserPrincipal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.dao.application.ApplicationDAO;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.application.DirectoryMapping;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.seraph.auth.LoginReason;
import com.atlassian.seraph.auth.RoleMapper;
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
import org.cyvino.easysso.PrincipalUserComponent;
import org.cyvino.easysso.PrincipalUserHelper;
import org.cyvino.easysso.user.UserWrapper;
import org.cyvino.easysso.user.crowd.UserWrapperCrowd;

/**
 * Created as a Spring component and exported as an OSGi service under the PrincipalUserHelper
 * interface, so code outside this plugin gets it through that interface.
 */
@Component
@ExportAsService(PrincipalUserHelper.class)
public class PrincipalUserHelperImpl implements PrincipalUserHelper {

    private final EventPublisher eventPublisher;
    private final UserAccessor userAccessor;
    private final ConfluenceAccessManager confluenceAccessManager;
    private final ApplicationInfoService applicationInfoService;
    private final CrowdService crowdService;

    /**
     * Not constructor-injected. It is set from a component lookup and is null when that lookup
     * finds nothing, a case the constructor only logs.
     */
    private final ApplicationDAO applicationDAO;

    @Autowired
    public PrincipalUserHelperImpl
            (
                    EventPublisher eventPublisher,
                    UserAccessor userAccessor,
                    CrowdService crowdService,
                    ConfluenceAccessManager confluenceAccessManager,
                    ApplicationInfoService applicationInfoService) {
        this.eventPublisher = eventPublisher;
        this.userAccessor = userAccessor;
        this.crowdService = crowdService;
        this.confluenceAccessManager = confluenceAccessManager;
        this.applicationInfoService = applicationInfoService;
        // Fetched from SAL's ComponentLocator by type and the embeddedCrowdApplicationDao bean id,
        // rather than passed in like the other dependencies.
        this.applicationDAO = ComponentLocator.getComponent(ApplicationDAO.class, "embeddedCrowdApplicationDao");
        if(this.applicationDAO == null) {
            log.error("Null Application DAO");
        } else {
            log.info(this.applicationDAO);
        }
    }

    /**
     * The logger category is PrincipalUserComponent, not this class, so log settings for that
     * class control this output.
     */
    private static final Logger log = Logger.getLogger(PrincipalUserComponent.class);

    @Override
    public Principal getUserFromSession(HttpServletRequest httpServletRequest) {
        String METHOD = "getUserFromSession : ";
        boolean dbg=log.isDebugEnabled();
        try {
            // getSession() creates a session when none exists, so a session is always present
            // here. The logout marker takes precedence even when a principal is still stored.
            if (httpServletRequest.getSession().getAttribute(applicationInfoService.getLoggedOutKeyAttribute()) != null) {
                if (dbg) log.debug("getUserFromSession : Session found; user has already logged out. eg has LOGGED_OUT_KEY in session");
                return null;
            }

            Principal principal = (Principal) httpServletRequest.getSession().getAttribute(applicationInfoService.getLoggedInKeyAttribute());
            if (dbg) {
                if (principal == null) log.debug("getUserFromSession : Session found; BUT it has no Principal in it");
                else log.debug("getUserFromSession : Session found; '" + principal.getName() + "' is present");
            }
            return principal;
        } catch (Exception e) {
            log.warn("getUserFromSession : Exception when retrieving user from session: " + e, e);
            return null;
        }
    }

    @Override
    public Principal getUser(String username) {
        // The Crowd User is itself a Principal. For an unknown name, whatever CrowdService returns
        // is passed back without a check.
        return crowdService.getUser(username);
    }

    @Override
    public void disableSeraphFiltering(HttpServletRequest httpServletRequest) {
        SecurityUtils.disableSeraphFiltering(httpServletRequest);
    }

    @Override
    public boolean isAuthorised(HttpServletRequest httpServletRequest, Principal originalPrincipal, UserWrapper user) {
        // Expects the wrapper to hold a Crowd User, which is what getUserWrapper builds.
        User userObject = (User)user.getUser();
        RoleMapper roleMapper = SecurityConfigFactory.getInstance().getRoleMapper();
        ConfluenceUser userByName = userAccessor.getUserByName(userObject.getName());
        // Both checks must pass: first Seraph's role mapper for this request, then Confluence's
        // access status for the same name looked up through UserAccessor. The && skips the second
        // check when the first fails.
        return roleMapper.canLogin(userObject, httpServletRequest) && confluenceAccessManager.getUserAccessStatus(userByName).canUseConfluence();
    }

    @Override
    public void triggerLoginEvent(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, HttpSession httpSession, Principal retUser) {
        // When the forwarded header is present, its whole value is used as the remote IP. Behind
        // several proxies, that value can be a comma-separated chain rather than a single address.
        String xForwardedFor = httpServletRequest.getHeader("x-forwarded-for");
        String remoteIP;
        if (xForwardedFor != null) {
            remoteIP = xForwardedFor;
        } else {
            remoteIP = httpServletRequest.getRemoteAddr();
        }
        String remoteHost = httpServletRequest.getRemoteHost();
        // The event carries the user name and the id of the current session. The last argument
        // labels the login as direct.
        this.eventPublisher.publish(new LoginEvent(this, retUser.getName(), httpServletRequest.getSession().getId(), remoteHost, remoteIP, "direct"));
        // Seraph's config is read from the servlet context attribute seraph_config. Its elevated
        // security guard is then told that the login succeeded for this name.
        SecurityConfig securityConfig = (SecurityConfig) httpSession.getServletContext().getAttribute("seraph_config");
        securityConfig.getElevatedSecurityGuard().onSuccessfulLoginAttempt(httpServletRequest, retUser.getName());
        // Stamps Seraph's OK login reason onto both the request and the response.
        LoginReason.OK.stampRequestResponse(httpServletRequest, httpServletResponse);
    }

    @Override
    public void triggerBeforeUserAuthenticateEvent(String username) {
    }

    @Override
    public Principal getLoggedInPrincipalFromRequest(HttpServletRequest httpServletRequest) {
        // Unlike getUserFromSession, this ignores the logout marker and lets exceptions propagate,
        // so it can return a principal from a session that was marked as logged out.
        return (Principal) httpServletRequest.getSession().getAttribute(applicationInfoService.getLoggedInKeyAttribute());
    }

    @Override
    public UserWrapper getUserWrapper(String username) {
        // Wraps the Crowd user exactly as returned, which is what lets isAuthorised cast it back
        // to User.
        return new UserWrapperCrowd(crowdService.getUser(username));
    }

    @Override
    public Application getApplication() throws ApplicationNotFoundException {
        // Looks up the application named crowd-embedded. ApplicationNotFoundException reaches the
        // caller when no such application exists.
        return applicationDAO.findByName("crowd-embedded");
    }

    @Override
    public Iterable<Directory> getActiveLdapDirectories(Application application) {
        List<Directory> directories = new ArrayList<>();

        // Keeps only active directories of type DELEGATING or CONNECTOR, in mapping order.
        // Directories of any other type are skipped even when active.
        for (DirectoryMapping mapping :application.getDirectoryMappings()) {
            Directory from = mapping.getDirectory();

            if (from.isActive()) {
                if (from.getType().equals(DirectoryType.DELEGATING) || from.getType().equals(DirectoryType.CONNECTOR)) {
                    directories.add(from);
                }
            }
        }

        return directories;
    }

    @Override
    public void putPrincipalInSessionContext(HttpServletRequest httpServletRequest, Principal principal) {
        HttpSession httpSession = httpServletRequest.getSession();
        // The principal is stored as a ConfluenceUserPrincipal. Setting the logout attribute to
        // null removes it under the servlet API, so from here on getUserFromSession returns this
        // principal.
        httpSession.setAttribute(applicationInfoService.getLoggedInKeyAttribute(), ConfluenceUserPrincipal.of(principal));
        httpSession.setAttribute(applicationInfoService.getLoggedOutKeyAttribute(), null);
    }
}
