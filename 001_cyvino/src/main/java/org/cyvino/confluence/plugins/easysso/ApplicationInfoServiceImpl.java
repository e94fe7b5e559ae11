/*
 * Adapts the SSO plugin's application-neutral service contracts to Confluence: fixed URL exclude
 * lists, session attribute names, log and data paths, cluster node details and user and group
 * provisioning. The constructor builds the per-rule SAML exclude arrays once, and the getters
 * return them and other constants. Creating or updating a user sets an administrator found through
 * global permissions as the thread's authenticated user, does the work under that identity, and
 * restores the previous user in a finally block. Group sync runs in two passes: first it removes
 * groups that were not requested, keeping admin groups and the last active system admin safe, and
 * then it adds the remaining requested groups. isUrlPublic resolves a page from the request URL
 * and asks whether anonymous users may view it.
 */
package org.cyvino.confluence.plugins.easysso;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.confluence.cluster.NodeStatus;
import com.atlassian.confluence.content.service.PageService;
import com.atlassian.confluence.content.service.page.PageLocator;
import com.atlassian.confluence.core.InsufficientPrivilegeException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.TinyUrl;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserManagementOperationFailedException;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.plugin.servlet.PluginHttpRequestWrapper;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.atlassian.user.UserManager;
import com.atlassian.user.search.page.Pager;
import com.atlassian.user.security.password.Credential;

import jakarta.annotation.Nullable;
import jakarta.servlet.ServletRequest;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.saml.SAMLURLExcludeRules;
import org.cyvino.easysso.user.EasySSOUserService;
import org.cyvino.easysso.user.SevereUserProcessException;
import org.cyvino.easysso.user.UserCreateException;
import org.cyvino.easysso.user.UserProcessException;
import org.cyvino.easysso.user.UserUpdateDetails;

/**
 * Spring builds a single component through the autowired constructor and exports it as both the
 * application info service and the user service, so both interfaces share the same state.
 */
@Component
@ExportAsService({ApplicationInfoService.class, EasySSOUserService.class})
public class ApplicationInfoServiceImpl implements ApplicationInfoService<ConfluenceUser>, EasySSOUserService<ConfluenceUser> {
    // Zero-length array; doNotRedirectURIs hands out this same instance on every call.
    private static final String[] DO_NOT_REDIRECT_URIS = new String[0];
    private static final Logger log = Logger.getLogger(ApplicationInfoServiceImpl.class);
    // Comma-separated path patterns that are never split from this field; the constructor repeats
    // the same text inline when it builds the SAML rule arrays.
    private static final String SAML_EXCLUDES = "/rest/*,/plugins/servlet/capabilities,/plugins/servlet/confluence/editinword/*,/plugins/servlet/confluence/placeholder/macro-icon,/plugins/servlet/capabilities/*";
    private static final String LOGIN_EXCLUDES = "/login.action,/dologin.action,/logout.action,/jcaptcha,/forgotuserpassword.action";
    private static final String COMMON_EXCLUDES = "/s/*,/plugins/servlet/oauth/*,/synchrony-proxy/*,/plugins/servlet/streams,/download/batch/*,/download/contextbatch/*,/plugins/servlet/easysso/button,/plugins/servlet/dev-toolbar,/images/*,/download/resources/*,/styles/*,/plugins/pagetree/naturalchildren.action,/download/attachments/*/global.logo,/opensearch/osd.action,/rpc/*,/json/*,/admin/addTrustCertificate,/plugins/servlet/easysso/optout,/status,/plugins/servlet/easysso/saml/disable,/plugins/servlet/easysso/saml/enable,/plugins/servlet/easysso/saml/uploadspsigningcertificate,/plugins/servlet/easysso/saml/metadata,/plugins/servlet/easysso/saml/fail";
    // Holds the text of LOGIN_EXCLUDES followed by COMMON_EXCLUDES, which is the same string
    // getDefaultExcludes returns.
    private static final String DEFAULT_EXCLUDES = "/login.action,/dologin.action,/logout.action,/jcaptcha,/forgotuserpassword.action,/s/*,/plugins/servlet/oauth/*,/synchrony-proxy/*,/plugins/servlet/streams,/download/batch/*,/download/contextbatch/*,/plugins/servlet/easysso/button,/plugins/servlet/dev-toolbar,/images/*,/download/resources/*,/styles/*,/plugins/pagetree/naturalchildren.action,/download/attachments/*/global.logo,/opensearch/osd.action,/rpc/*,/json/*,/admin/addTrustCertificate,/plugins/servlet/easysso/optout,/status,/plugins/servlet/easysso/saml/disable,/plugins/servlet/easysso/saml/enable,/plugins/servlet/easysso/saml/uploadspsigningcertificate,/plugins/servlet/easysso/saml/metadata,/plugins/servlet/easysso/saml/fail";
    // Three REST endpoints returned by getDisallowedExcludes; callers get this shared array, not a
    // copy.
    private static final String[] NTLM_DISALLOWED_EXCLUDES = new String[]{"/rest/recentlyviewed/latest/recent", "/rest/ia/latest/spacesmenu/recent", "/rest/searchv3/1.0/search"};
    private static final String PLUGIN_KEY = "org.cyvino.confluence.plugins.easysso";
    private static final String JAR_NAME = "ioplex-jespa.jar";
    private final ApplicationProperties applicationProperties;
    private final BootstrapManager bootstrapManager;
    private final ClusterManager clusterManager;
    private final CrowdDirectoryService crowdDirectoryService;
    private final GroupManager groupManager;
    private final OutboundWhitelist outboundWhitelist;
    private final SettingsManager settingsManager;
    private final SpacePermissionManager spacePermissionManager;
    private final UserAccessor userAccessor;
    private final CrowdService crowdService;
    private final UserManager userManager;
    private final PageService pageService;
    private final PermissionManager permissionManager;
    // Starts empty and is returned directly by invalidationExcludeList, so anything a caller adds
    // to it is seen by every later caller.
    private final List<String> invalidateSessionExcludeList = new ArrayList<>();
    // Written only in the constructor, one entry for each of four rules; later access only reads
    // it.
    private final Map<SAMLURLExcludeRules, String[]> samlExcludes = new HashMap<>();

    @Autowired
    public ApplicationInfoServiceImpl(ApplicationProperties applicationProperties, BootstrapManager bootstrapManager, ClusterManager clusterManager, CrowdDirectoryService crowdDirectoryService, GroupManager groupManager, OutboundWhitelist outboundWhitelist, SettingsManager settingsManager, SpacePermissionManager spacePermissionManager, UserAccessor userAccessor, CrowdService crowdService, UserManager userManager, PageService pageService, PermissionManager permissionManager) {
        this.applicationProperties = applicationProperties;
        this.bootstrapManager = bootstrapManager;
        this.clusterManager = clusterManager;
        this.crowdDirectoryService = crowdDirectoryService;
        this.groupManager = groupManager;
        this.outboundWhitelist = outboundWhitelist;
        this.settingsManager = settingsManager;
        this.spacePermissionManager = spacePermissionManager;
        this.userAccessor = userAccessor;
        this.crowdService = crowdService;
        this.userManager = userManager;
        this.pageService = pageService;
        this.permissionManager = permissionManager;
        // This literal is SAML_EXCLUDES followed by COMMON_EXCLUDES: 5 plus 24 entries, which
        // makes 29 patterns.
        String SAML = "/rest/*,/plugins/servlet/capabilities,/plugins/servlet/confluence/editinword/*,/plugins/servlet/confluence/placeholder/macro-icon,/plugins/servlet/capabilities/*,/s/*,/plugins/servlet/oauth/*,/synchrony-proxy/*,/plugins/servlet/streams,/download/batch/*,/download/contextbatch/*,/plugins/servlet/easysso/button,/plugins/servlet/dev-toolbar,/images/*,/download/resources/*,/styles/*,/plugins/pagetree/naturalchildren.action,/download/attachments/*/global.logo,/opensearch/osd.action,/rpc/*,/json/*,/admin/addTrustCertificate,/plugins/servlet/easysso/optout,/status,/plugins/servlet/easysso/saml/disable,/plugins/servlet/easysso/saml/enable,/plugins/servlet/easysso/saml/uploadspsigningcertificate,/plugins/servlet/easysso/saml/metadata,/plugins/servlet/easysso/saml/fail";
        // The DEFAULT rule gets the 29 SAML patterns plus the 5 login pages, so splitting on
        // commas yields a 34-element array.
        this.samlExcludes.put(SAMLURLExcludeRules.DEFAULT, new StringBuilder().append(SAML).append(",").append("/login.action,/dologin.action,/logout.action,/jcaptcha,/forgotuserpassword.action").toString().split(","));
        // Each split call makes its own array, so these two rules hold equal content in separate
        // arrays.
        this.samlExcludes.put(SAMLURLExcludeRules.IGNORE_LOGIN_ALL, SAML.split(","));
        this.samlExcludes.put(SAMLURLExcludeRules.IGNORE_LOGIN_NO_JSD, SAML.split(","));
        // This rule excludes only the five login and logout related pages, which makes a 5-element
        // array.
        this.samlExcludes.put(SAMLURLExcludeRules.IGNORE_LOGIN_ONLY, "/login.action,/dologin.action,/logout.action,/jcaptcha,/forgotuserpassword.action".split(","));
    }

    // Returns the stored array itself, so a caller that changes an element changes it for every
    // later call; a rule with no entry in the map yields null.
    @Override
    public String[] getSAMLExcludes(SAMLURLExcludeRules rule) {
        return this.samlExcludes.get(rule);
    }

    // Builds a fresh two-element array on every call, so callers may change it freely.
    @Override
    public String[] getGlobalAllowedURIArray() {
        return new String[]{"/images/icons/favicon.ico", "/images/icons/favicon.png"};
    }

    @Override
    public String getLoginURIEnding() {
        return "/login.action";
    }

    @Override
    public String getLogoutURIEnding() {
        return "/logout.action";
    }

    @Override
    public String[] doNotRedirectURIs() {
        return DO_NOT_REDIRECT_URIS;
    }

    @Override
    public String getHttpAnonymousNameParameter() {
        return "logout";
    }

    // The session attribute key names returned here and in the next getter are fixed strings; they
    // are not computed or configured.
    @Override
    public String getLoggedOutKeyAttribute() {
        return "seraph_defaultauthenticator_logged_out_user";
    }

    @Override
    public String getLoggedInKeyAttribute() {
        return "seraph_defaultauthenticator_user";
    }

    @Override
    public String getApplicationName() {
        return "confluence";
    }

    @Override
    public String getApplicationDisplayName() {
        return "Confluence";
    }

    @Override
    public String getExampleLogPathWindows() {
        return "C:\\confluence\\log\\jespa.log";
    }

    @Override
    public String getExampleLogPathUnix() {
        return "/confluence/log/jespa.log";
    }

    @Override
    public String getDefaultExcludes() {
        return "/login.action,/dologin.action,/logout.action,/jcaptcha,/forgotuserpassword.action,/s/*,/plugins/servlet/oauth/*,/synchrony-proxy/*,/plugins/servlet/streams,/download/batch/*,/download/contextbatch/*,/plugins/servlet/easysso/button,/plugins/servlet/dev-toolbar,/images/*,/download/resources/*,/styles/*,/plugins/pagetree/naturalchildren.action,/download/attachments/*/global.logo,/opensearch/osd.action,/rpc/*,/json/*,/admin/addTrustCertificate,/plugins/servlet/easysso/optout,/status,/plugins/servlet/easysso/saml/disable,/plugins/servlet/easysso/saml/enable,/plugins/servlet/easysso/saml/uploadspsigningcertificate,/plugins/servlet/easysso/saml/metadata,/plugins/servlet/easysso/saml/fail";
    }

    // Resolves the log file path to the logs directory under the application home directory.
    @Override
    public String getDefaultJespaLogPath() {
        File homeDir = this.applicationProperties.getHomeDirectory();
        File logDirectory = new File(homeDir, "logs");
        File jespaLogFile = new File(logDirectory, "jespa.log");
        // Asking for the path creates the logs directory as a side effect if it is missing; the
        // result of mkdirs is not checked, and the path is returned either way.
        if (!jespaLogFile.getParentFile().exists()) {
            jespaLogFile.getParentFile().mkdirs();
        }

        return jespaLogFile.getAbsolutePath();
    }

    // Built from the bootstrap local home, not from the application home used for the log file
    // path above.
    @Override
    public String getApplicationLogPath() {
        File logs = new File(this.bootstrapManager.getLocalHome(), "logs");
        return logs.getAbsolutePath();
    }

    @Override
    public String getConfigKey() {
        return "org.cyvino.csso.jespa";
    }

    @Override
    public String getSessionTimestampAttribute() {
        return "confluence.security.timestamp";
    }

    @Override
    public String getPluginKey() {
        return "org.cyvino.confluence.plugins.easysso";
    }

    @Override
    public String getApplicationSpecificDataStorage() {
        // Prefer the legacy local-home location if the library was already installed there
        File oldLocation = new File(new File(this.bootstrapManager.getLocalHome(), "data"), "easysso");
        // Both the legacy directory and the library jar inside it must exist for the legacy
        // location to win; a directory without the jar falls through to the shared home.
        File oldJespaLibrary = new File(oldLocation, "ioplex-jespa.jar");
        if (oldLocation.exists() && oldJespaLibrary.exists()) {
            return oldLocation.toString();
        } else {
            // Otherwise returns sharedHome/data/easysso; unlike the log path getter, this
            // directory is not created here.
            return new File(new File(this.bootstrapManager.getSharedHome(), "data"), "easysso").toString();
        }
    }

    @Override
    public String getBaseUrl() {
        return this.settingsManager.getGlobalSettings().getBaseUrl();
    }

    @Override
    public boolean hasTFA() {
        return true;
    }

    @Override
    public boolean hasOpenID() {
        return true;
    }

    @Override
    public boolean hasRestCollector() {
        return true;
    }

    @Override
    public String getStateKey() {
        return "org.cyvino.csso";
    }

    @Override
    public String getOldStateKey() {
        return "org.cyvino.confluence.plugins.easysso.state";
    }

    // Numbers the group names by iteration order, so for three groups the keys are 0, 1 and 2; the
    // keys carry no meaning beyond position.
    @Override
    public Map<Integer, String> getAllGroups() {
        Map<Integer, String> groupsList = new HashMap<>();

        try {
            Pager<Group> groups = this.groupManager.getGroups();
            Integer i = 0;

            for (Group group : groups) {
                groupsList.put(i, group.getName());
                ++i;
            }
        } catch (EntityException e) {
            // If the group list cannot be fetched, the failure is only logged and an empty map is
            // returned.
            log.error("Can't retrieve groups list");
        }

        return groupsList;
    }

    @Override
    public String getLoginRedirectParameter() {
        return "os_destination";
    }

    @Override
    public boolean bitbucketHttpScmEnabled() {
        return false;
    }

    @Override
    public boolean isDataCenter() {
        return this.clusterManager.isClustered();
    }

    // Collects the anonymized identifiers of the keys in the cluster node status map; a set
    // removes repeated identifiers.
    @Override
    public Set<String> getAllNodes() {
        Set<String> nodes = new HashSet<>();
        Map<ClusterNodeInformation, NodeStatus> nodeStatusMap = this.clusterManager.getNodeStatusMap();

        for (ClusterNodeInformation node : nodeStatusMap.keySet()) {
            nodes.add(node.getAnonymizedNodeIdentifier());
        }

        return nodes;
    }

    @Override
    public int getNumberNodes() {
        // Reports at least one node, so an empty status map gives 1 and a three-node cluster gives
        // 3.
        return Math.max(this.getAllNodes().size(), 1);
    }

    @Override
    public String getNodeId() {
        ClusterNodeInformation nodeInformation = this.clusterManager.getThisNodeInformation();
        // Falls back to the literal "SERVER" when the cluster manager has no information about
        // this node.
        return nodeInformation == null ? "SERVER" : nodeInformation.getAnonymizedNodeIdentifier();
    }

    @Override
    public List<String> invalidationExcludeList() {
        return this.invalidateSessionExcludeList;
    }

    @Override
    public String getMarketplaceAppId() {
        return "MARKETPLACE_APP_ID";
    }

    // Returns false when the string is not a valid URI, logging it; otherwise the outbound
    // whitelist decides.
    @Override
    public boolean isURLInSystemWhitelist(String url) {
        try {
            URI uri = new URI(url);
            if (!this.outboundWhitelist.isAllowed(uri)) {
                return false;
            } else {
                return true;
            }
        } catch (URISyntaxException e) {
            log.error("Could not get URI from url: " + url);
            return false;
        }
    }

    @Override
    public String[] getDisallowedExcludes() {
        return NTLM_DISALLOWED_EXCLUDES;
    }

    // Delegates to the reflective helper using the component name; any failure, including a
    // missing component or method, is logged and never thrown to the caller.
    @Override
    public void setLogLevel(String loggerName, String levelName) {
        try {
            setLogLevel("loggingConfigService", loggerName, levelName);
        } catch (Exception e) {
            log.error(String.format("Can not set log level for %s to %s", loggerName, levelName), e);
        }

    }

    // Works out whether anonymous users may view the page a request points to; anything it cannot
    // resolve counts as not public.
    @Override
    public boolean isUrlPublic(ServletRequest servletRequest) {
        try {
            // Assumes the request is a plugin request wrapper; any other type throws a
            // ClassCastException, which the catch-all turns into false.
            String url = ((PluginHttpRequestWrapper) servletRequest).getRequestURL().toString();
            PageUrlHelper.URL_TYPE urlType = PageUrlHelper.getUrlType(url);
            // Only URL types other than PLUGIN and UNKNOWN are checked for a page; those two types
            // return false right away.
            if (urlType != PageUrlHelper.URL_TYPE.PLUGIN && urlType != PageUrlHelper.URL_TYPE.UNKNOWN) {
                long pageId = -1L;
                // An explicit pageId parameter comes first; a non-numeric value throws
                // NumberFormatException, which the catch-all turns into false.
                String pageIdParam = servletRequest.getParameter("pageId");
                if (pageIdParam != null) {
                    pageId = Long.parseLong(pageIdParam);
                }

                // Tried only when there is no pageId parameter. An explicit pageId=0 also skips
                // this step and the path step, because the value is no longer -1.
                if (pageId == -1L && url.contains("/pages/tinyurl.action")) {
                    String urlIdentifier = servletRequest.getParameter("urlIdentifier");
                    // TinyUrl decodes the urlIdentifier parameter into the page id it stands for.
                    TinyUrl tinyUrl = new TinyUrl(urlIdentifier);
                    pageId = tinyUrl.getPageId();
                }

                // As a last id source, the helper parses the id from the URL path for the detected
                // URL type.
                if (pageId == -1L) {
                    pageId = PageUrlHelper.getPageIdFromUrl(url, urlType);
                }

                Page page = null;
                // A page is loaded only for a positive id; for example, pageId=123 loads page 123,
                // while 0 or -1 leaves the page null.
                if (pageId > 0L) {
                    page = this.pageService.getIdPageLocator(pageId).getPage();
                }

                // With no page found by id, only SPACES and DISPLAY URLs can still name a page by
                // space key and title.
                if (page == null && (urlType == PageUrlHelper.URL_TYPE.SPACES || urlType == PageUrlHelper.URL_TYPE.DISPLAY)) {
                    PageUrlHelper.ConfluencePageSpaceTitlePOJO spaceKeyTitlePair = PageUrlHelper.getSpaceKeyTitlePair(url, urlType);
                    page = this.findPageBySpaceAndTitle(spaceKeyTitlePair.spaceKey, spaceKeyTitlePair.title);
                }

                if (page == null) {
                    log.debug("EasySSO: Page not found");
                    return false;
                } else {
                    // A null user checks the anonymous view permission
                    return this.permissionManager.hasPermission(null, Permission.VIEW, page);
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            // Passes the exception itself as the log message, so no separate text is written with
            // it.
            log.error(e);
            return false;
        }
    }

    // Same as the full overload with testOnly set to false, so the user is really created.
    @Override
    public ConfluenceUser createUser(String username, String displayName, String emailAddress, Set<String> groupNames, boolean createGroups, boolean removeDueToResync) throws UserCreateException {
        return this.createUser(username, displayName, emailAddress, groupNames, createGroups, removeDueToResync, false);
    }

    // Checks that creation is possible, sets a found admin as the current user, and then either
    // logs what test mode would do or creates the user and syncs its groups. It returns null in
    // test mode or on an entity lookup error.
    @Override
    public ConfluenceUser createUser(String username, String displayName, String emailAddress, Set<String> groupNames, boolean createGroups, boolean removeDueToResync, boolean testOnly) throws UserCreateException {
        // Works only as a precondition: the directory found is not passed to the creation call,
        // but without one nothing is created.
        Directory internalDirectory = this.getInternalDirectory();
        if (internalDirectory == null) {
            throw new UserCreateException("Unable to find writable internal directory for new user");
        } else {
            ConfluenceUser adminUser = this.getAdminUser();
            if (adminUser == null) {
                throw new UserCreateException("No admin user found for creating user (" + username + "), not impersonating.");
            } else {
                User userToCreate = new ConfluenceUserImpl(username, displayName, emailAddress);
                // Saved so the finally block can put back whichever user the calling thread had,
                // including null.
                ConfluenceUser previousUser = AuthenticatedUserThreadLocal.get();

                try {
                    // Creation and group changes run with the admin's permissions, because the
                    // platform checks the thread's authenticated user.
                    AuthenticatedUserThreadLocal.set(adminUser);
                    if (testOnly) {
                        log.debug(String.format("EasySSO Test Mode: Create User request valid, preventing creation of user %s", username));

                        // In test mode, each requested group falls into one of three cases:
                        // missing with no auto-create, missing but would be created, or existing.
                        // Each case is only logged.
                        for (String groupName : groupNames) {
                            Group group = this.groupManager.getGroup(groupName);
                            if (group == null && !createGroups) {
                                log.info(String.format("EasySSO Test Mode: Group (%s) does not exist and auto-provisioning of groups is not enabled", groupName));
                            } else if (group == null && createGroups) {
                                log.info(String.format("EasySSO Test Mode: Group (%s) would have been created, and user (%s) would have been added to group", groupName, username));
                            } else {
                                log.info(String.format("EasySSO Test Mode: %s would have been added to group %s", username, groupName));
                            }
                        }

                        // Returning here still runs the finally block, so the previous user is
                        // restored in test mode as well.
                        return null;
                    }

                    // The account is created with no password credential.
                    ConfluenceUser confluenceUser = this.userAccessor.createUser(userToCreate, Credential.NONE);
                    // canRemoveAdminGroups is passed as true for a new user; the return value of
                    // updateGroups is ignored, so group failures do not fail the creation.
                    this.updateGroups(confluenceUser, true, groupNames, createGroups, removeDueToResync, testOnly);
                    return confluenceUser;
                } catch (EntityException e) {
                    // Reached when groupManager.getGroup throws during the test-mode loop; the
                    // caller gets null, the same value as a successful test run.
                    log.error("EasySSO Test Mode: Can't retrieve groups list");
                    return null;
                } finally {
                    // Restores the caller's identity even if creation throws a runtime exception,
                    // so the admin impersonation never stays on the thread.
                    AuthenticatedUserThreadLocal.set(previousUser);
                }
            }
        }
    }

    // Same as the full overload with testOnly set to false.
    @Override
    public void updateUserDetails(UserUpdateDetails userUpdateDetails) throws UserProcessException {
        this.updateUserDetails(userUpdateDetails, false);
    }

    // A missing user causes the more severe exception type, and a missing admin causes the plain
    // one. Group failures are only logged, and detail changes are attempted only when the email or
    // full-name flag is set.
    @Override
    public void updateUserDetails(UserUpdateDetails userUpdateDetails, boolean testOnly) throws UserProcessException {
        String username = userUpdateDetails.getUserName();
        ConfluenceUser user = this.userAccessor.getUserByName(username);
        if (user == null) {
            throw new SevereUserProcessException(String.format("Failed to find user by username '%s'", username));
        } else {
            // This stays true unless the only admin found is the user being updated and no other
            // admin exists.
            boolean canRemoveAdminGroups = true;
            ConfluenceUser adminUser = this.getAdminUser();
            if (adminUser == null) {
                throw new UserProcessException("No admin user found for updating user groups (" + username + "), not impersonating.");
            } else {
                // The user being updated must not impersonate itself; otherwise admin groups must be kept
                if (adminUser.getKey().equals(user.getKey())) {
                    // Searches again, skipping the user being updated. For example, if alice is
                    // both the target and the first admin found, a second admin such as bob is
                    // used; if there is none, alice stays the impersonated user, but her admin
                    // groups cannot be removed.
                    ConfluenceUser otherAdminUser = this.findAdminUser(adminUser);
                    if (otherAdminUser != null) {
                        adminUser = otherAdminUser;
                    } else {
                        canRemoveAdminGroups = false;
                    }
                }

                ConfluenceUser previousUser = AuthenticatedUserThreadLocal.get();

                try {
                    AuthenticatedUserThreadLocal.set(adminUser);
                    // The isRemovingGroups flag is passed as the resync switch, so only then are
                    // groups that were not requested taken away.
                    if (!this.updateGroups(user, canRemoveAdminGroups, userUpdateDetails.getGroupNames(), userUpdateDetails.isCreatingGroups(), userUpdateDetails.isRemovingGroups(), testOnly)) {
                        log.info("At least one failure detected while updating groups for user: " + username);
                    }

                    if (userUpdateDetails.isAttemptUpdateEmail() || userUpdateDetails.isAttemptUpdateFullName()) {
                        // Runs after the group changes and under the same impersonated admin,
                        // before the finally block restores the caller.
                        this.doUpdateUserDetails(userUpdateDetails, testOnly);
                    }
                } finally {
                    AuthenticatedUserThreadLocal.set(previousUser);
                }

            }
        }
    }

    // The locator's getPage can yield null when no page matches the space key and title;
    // isUrlPublic treats that as not public.
    private Page findPageBySpaceAndTitle(String spaceKey, String pageTitle) {
        PageLocator pageLocator = this.pageService.getTitleAndSpaceKeyPageLocator(spaceKey, pageTitle);
        return pageLocator.getPage();
    }

    // Starts from the user's current full name and email, so only the fields whose flags are set
    // change. For example, with only the email flag set, the display name stays as stored and just
    // the email is replaced.
    private void doUpdateUserDetails(UserUpdateDetails updateDetails, boolean testOnly) throws UserProcessException {
        try {
            String username = updateDetails.getUserName();
            ConfluenceUser originalUser = this.userAccessor.getUserByName(username);
            // A user that vanished since the caller's lookup is skipped silently instead of
            // raising an error.
            if (originalUser == null) {
                log.debug("Trying to update user details, but username: " + updateDetails.getUserName() + " cannot be updated");
                return;
            }

            if (!updateDetails.isAttemptUpdateFullName() && !updateDetails.isAttemptUpdateEmail()) {
                log.debug("User should not update full name or email, no changes to be made for: " + updateDetails.getUserName());
                return;
            }

            String displayName = originalUser.getFullName();
            String emailAddress = originalUser.getEmail();
            if (updateDetails.isAttemptUpdateFullName()) {
                // In test mode the planned change is only logged, and displayName keeps the stored
                // value.
                if (testOnly) {
                    log.debug(String.format("EasySSO Test Mode: User: %s would have Display Name changed from %s to %s", originalUser.getName(), originalUser.getFullName(), updateDetails.getFullName()));
                } else {
                    displayName = updateDetails.getFullName();
                }
            }

            if (updateDetails.isAttemptUpdateEmail()) {
                if (testOnly) {
                    log.debug(String.format("EasySSO Test Mode: User: %s would have Email changed from %s to %s", originalUser.getName(), originalUser.getEmail(), updateDetails.getEmail()));
                } else {
                    emailAddress = updateDetails.getEmail();
                }
            }

            // Test mode stops here, before anything is written.
            if (testOnly) {
                return;
            }

            // Reloads the user and swaps its backing user for a new one with the same username.
            // The cast assumes the implementation class, and a mismatch is wrapped like any other
            // failure.
            ConfluenceUser confluenceUser = this.userAccessor.getUserByName(username);
            ((ConfluenceUserImpl) confluenceUser).setBackingUser(new ConfluenceUserImpl(username, displayName, emailAddress));
            // Writes the new backing details through the user manager; until this call the change
            // exists only in memory.
            this.userManager.saveUser(confluenceUser);
        } catch (Exception e) {
            // Every failure in this method, including a runtime cast or save error, is rethrown as
            // a UserProcessException with the cause attached.
            throw new UserProcessException("Exception during update user details", e);
        }
    }

    // Returns false if any single removal or addition failed; the steps that did work are not
    // undone.
    private boolean updateGroups(ConfluenceUser user, boolean canRemoveAdminGroups, Set<String> groupNames, boolean createGroups, boolean removeGroupsDueToResync, boolean testOnly) {
        boolean noFailures = true;
        // Left null until the first admin group is about to be removed, so the system-admin scan
        // runs at most once per call and only when needed.
        Boolean isUserLastSystemAdmin = null;
        Set<String> adminGroups = this.getAdminGroupNames();
        // Works on a copy, so the caller's set is not changed; it shrinks to the requested groups
        // the user does not yet belong to.
        Set<String> filteredGroupNames = new HashSet<>(groupNames);
        // The user's current groups drive the removal pass.
        Pager<Group> currentUserGroups = this.userAccessor.getGroups(user);
        if (log.isDebugEnabled()) {
            log.debug(String.format("EasySSO Auth: Option status: createGroups: %s,canRemoveAdminGroups:%s, removeGroupsDueToResync:%s ", createGroups, canRemoveAdminGroups, removeGroupsDueToResync));
            log.debug("EasySSO Auth: Current User Groups:" + this.getGroupNamesAsString(currentUserGroups));
            log.debug("EasySSO Auth: Groups will be added to user:" + groupNames);
        }

        for (Group group : currentUserGroups) {
            // A current group is removed only during a resync, and only when it was not requested.
            boolean shouldRemove = removeGroupsDueToResync && !filteredGroupNames.contains(group.getName());
            if (shouldRemove) {
                boolean isAdminGroup = adminGroups.contains(group.getName());
                if (isAdminGroup) {
                    // Set false by updateUserDetails when the target is the only admin available
                    // to impersonate; that group is kept and the call is reported as a failure.
                    if (!canRemoveAdminGroups) {
                        log.warn(String.format("Failed to remove group '%s' from user '%s' as it is an admin group and user is the only admin account", group.getName(), user.getName()));
                        noFailures = false;
                        continue;
                    }

                    // Computed lazily, only once an admin group is about to be removed
                    if (isUserLastSystemAdmin == null) {
                        isUserLastSystemAdmin = this.isUserLastSystemAdmin(user.getName());
                    }

                    // Keeps admin groups on the last active system admin, because losing them
                    // could leave no one with system administration rights.
                    if (isUserLastSystemAdmin) {
                        log.warn(String.format("Failed to remove group '%s' from user '%s' as it is an admin group and user is the only active sys admin account and this operation can not be undone from the Confluence UI", group.getName(), user.getName()));
                        noFailures = false;
                        continue;
                    }
                }

                try {
                    if (testOnly) {
                        log.debug(String.format("EasySSO Test Mode: User: %s would have been removed from group %s", user.getName(), group.getName()));
                    } else {
                        this.userAccessor.removeMembership(group, user);
                    }
                } catch (InsufficientPrivilegeException | UserManagementOperationFailedException e) {
                    noFailures = false;
                    log.warn(String.format("Failed to remove group '%s' from user '%s'", group.getName(), user.getName()), e);
                }
            } else {
                // The user already belongs to this group, either because it was requested or
                // because this is not a resync, so it is dropped from the set to add.
                filteredGroupNames.remove(group.getName());
            }
        }

        // Skips the permission check when nothing is left to add; the check itself may remove
        // system administrator groups from the set.
        if (!filteredGroupNames.isEmpty() && this.isCurrentlyAuthenticatedUserCanUpdateSystemAdminGroups(user, filteredGroupNames)) {
            // addUserToGroups is called first, so additions still happen even when removals
            // failed. Example: user in {a, users, admins}, requested {a, b}, resync on, user is
            // the last sysadmin: users is removed, admins is kept and flagged, b is added, and the
            // result is false.
            return this.addUserToGroups(user, filteredGroupNames, createGroups, testOnly) && noFailures;
        } else {
            return noFailures;
        }
    }

    // Returns false only when creating a group or adding a membership throws; a missing group with
    // auto-create off is logged and skipped, and it does not count as a failure.
    private boolean addUserToGroups(ConfluenceUser user, Set<String> groupNames, boolean createGroups, boolean testOnly) {
        boolean noFailures = true;

        for (String groupName : groupNames) {
            Group group = this.userAccessor.getGroup(groupName);
            if (group == null && !createGroups) {
                log.error(String.format("Group(%s) does not exist and auto-provisioning of groups is not enabled", groupName));
                continue;
            }

            // In test mode the group stays null, which is safe because the add step below only
            // logs in test mode and never uses the group.
            if (group == null) {
                try {
                    if (testOnly) {
                        log.debug(String.format("EasySSO Test Mode: Group: %s would have been created", groupName));
                    } else {
                        group = this.userAccessor.createGroup(groupName);
                    }
                } catch (InsufficientPrivilegeException | UserManagementOperationFailedException e) {
                    log.error("Failed to create group '" + groupName + "'", e);
                    noFailures = false;
                    continue;
                }
            } else if (this.userAccessor.hasMembership(group, user)) {
                // Existing groups the user already belongs to are skipped, so calling this again
                // with the same names changes nothing.
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Ignoring group %s user %s is already a member of", group, user));
                }
                continue;
            }

            try {
                if (testOnly) {
                    log.debug(String.format("EasySSO Test Mode: User: %s would have been added to group: %s", user.getName(), groupName));
                } else {
                    this.userAccessor.addMembership(group, user);
                }
            } catch (InsufficientPrivilegeException | UserManagementOperationFailedException e) {
                log.error("Failed to add user (" + user.getName() + ") to group (" + groupName + ")", e);
                noFailures = false;
            }
        }

        // Logs the user's groups after all the changes, with a fresh lookup, only when debug
        // logging is on.
        if (log.isDebugEnabled()) {
            log.debug(String.format("EasySSO Auth: After add/remove groups: the %s user groups:%s", user.getName(), this.getGroupNamesAsString(this.userAccessor.getGroups(user))));
        }

        return noFailures;
    }

    // Joins group names with ", "; a null pager or an empty pager both give an empty string.
    private String getGroupNamesAsString(Pager<Group> groups) {
        StringBuilder groupNamesBuilder = new StringBuilder();
        if (groups != null) {
            for (Group group : groups) {
                if (groupNamesBuilder.length() > 0) {
                    groupNamesBuilder.append(", ");
                }

                groupNamesBuilder.append(group.getName());
            }
        }

        return groupNamesBuilder.toString();
    }

    // True only when there is exactly one active system admin and it is this user, compared in
    // lower case. For example, {alice} with "Alice" gives true, and {alice, bob} gives false.
    private Boolean isUserLastSystemAdmin(String username) {
        Set<String> systemAdmins = this.getSystemAdminUsers();
        return systemAdmins.size() == 1 && systemAdmins.contains(username.toLowerCase());
    }

    /**
     * Collects the lower-cased names of all active users holding system administrator permission,
     * either directly or through group membership.
     */
    private Set<String> getSystemAdminUsers() {
        Set<String> systemAdmins = new HashSet<>();

        // Direct user grants, kept only when the user exists in the user directory service and is
        // active.
        for (String userName : this.spacePermissionManager.getUsersForPermissionType("SYSTEMADMINISTRATOR", null).keySet()) {
            com.atlassian.crowd.embedded.api.User crowdUser = this.crowdService.getUser(userName);
            if (crowdUser != null && crowdUser.isActive()) {
                systemAdmins.add(userName.toLowerCase());
            }
        }

        // Group grants are expanded to their members, with the same activity check; a group that
        // no longer exists is skipped.
        for (String groupName : this.spacePermissionManager.getGroupsForPermissionType("SYSTEMADMINISTRATOR", null).keySet()) {
            Group group = this.userAccessor.getGroup(groupName);
            if (group != null) {
                for (ConfluenceUser candidate : this.userAccessor.getMembers(group)) {
                    com.atlassian.crowd.embedded.api.User crowdUser = this.crowdService.getUser(candidate.getName());
                    if (crowdUser != null && crowdUser.isActive()) {
                        // Lower-cased names in a set, so someone granted both directly and through
                        // a group is counted once.
                        systemAdmins.add(candidate.getName().toLowerCase());
                    }
                }
            }
        }

        return systemAdmins;
    }

    // Picks any suitable admin, with no user to avoid, for impersonation.
    @Override
    public ConfluenceUser getAdminUser() {
        ConfluenceUser result = this.findAdminUser(null);
        if (log.isDebugEnabled()) {
            log.debug("Impersonating admin user " + result);
        }

        return result;
    }

    // Changes the caller's set: if the impersonated user is not a system admin, system
    // administrator groups are removed from it. It returns false when there is no authenticated
    // user or nothing is left to add.
    private boolean isCurrentlyAuthenticatedUserCanUpdateSystemAdminGroups(ConfluenceUser user, Set<String> filteredGroupNames) {
        ConfluenceUser admin = AuthenticatedUserThreadLocal.get();
        if (admin == null) {
            log.debug("These is no authenticated user to make operation with");
            return false;
        } else {
            // A non-sysadmin may not add users to system administrator groups; drop those groups
            if (!this.spacePermissionManager.hasPermission("SYSTEMADMINISTRATOR", null, admin)) {
                // Iterates over a copy because the loop removes entries from the set it checks.
                for (String groupName : new HashSet<>(filteredGroupNames)) {
                    if (this.spacePermissionManager.groupHasPermission("SYSTEMADMINISTRATOR", null, groupName)) {
                        log.debug(String.format("%s is a system administrator group and %s can not be added to this group by user %s who is not a system administrator", groupName, user.getName(), admin.getName()));
                        filteredGroupNames.remove(groupName);
                    }
                }

                // For example, requested {dev, sysadmins} with an impersonated user who only has
                // the administer permission leaves {dev} and returns true; requested {sysadmins}
                // alone returns false.
                if (filteredGroupNames.isEmpty()) {
                    log.debug(String.format("There are no groups left to add user %s to", user.getName()));
                    return false;
                }
            }

            return true;
        }
    }

    // Checks system administrator grants before Confluence administrator grants. The two checked
    // sets are shared across both passes, so each user and group is looked at no more than once
    // per search; null means no suitable admin was found.
    @Override
    public ConfluenceUser findAdminUser(ConfluenceUser userToAvoid) {
        if (log.isDebugEnabled()) {
            log.debug("Beginning search for valid admin user");
        }

        Set<String> usersChecked = new HashSet<>();
        Set<String> groupsChecked = new HashSet<>();

        for (SpacePermission permission : this.spacePermissionManager.getGlobalPermissions("SYSTEMADMINISTRATOR")) {
            ConfluenceUser result = this.findFirstValidAdminInPermission(permission, userToAvoid, usersChecked, groupsChecked);
            if (result != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Found valid admin user: " + result.getName());
                }

                return result;
            }
        }

        for (SpacePermission permission : this.spacePermissionManager.getGlobalPermissions("ADMINISTRATECONFLUENCE")) {
            ConfluenceUser result = this.findFirstValidAdminInPermission(permission, userToAvoid, usersChecked, groupsChecked);
            if (result != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Found valid admin user: " + result.getName());
                }

                return result;
            }
        }

        return null;
    }

    // Handles a single permission: a user grant tests that one user, and a group grant tests its
    // members in order until one is suitable. A grant that is neither kind yields null.
    @Nullable
    private ConfluenceUser findFirstValidAdminInPermission(SpacePermission permission, ConfluenceUser userToAvoid, Set<String> usersChecked, Set<String> groupsChecked) {
        if (permission.isUserPermission()) {
            ConfluenceUser candidate = permission.getUserSubject();
            if (candidate == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Found user permission, but user subject is null");
                }

                return null;
            } else {
                String candidateName = candidate.getName();
                // Users are matched by name, so a user seen earlier through a group is not tested
                // again when a direct grant names them.
                if (usersChecked.contains(candidateName)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Candidate user has already been checked");
                    }

                    return null;
                } else {
                    // Marked as checked before it is tested, so a rejected user, for example a
                    // deactivated one, is never tested again in this search.
                    usersChecked.add(candidateName);
                    if (log.isDebugEnabled()) {
                        log.debug("Found candidate user:" + candidate);
                    }

                    if (this.isSuitableAdminUser(candidate, userToAvoid)) {
                        if (log.isDebugEnabled()) {
                            log.debug("Found: " + candidate + " is a valid user to update: " + userToAvoid);
                        }

                        return candidate;
                    } else {
                        return null;
                    }
                }
            }
        } else {
            if (permission.isGroupPermission()) {
                String groupName = permission.getGroup();
                if (log.isDebugEnabled()) {
                    log.debug("Checking for admin users in group: " + groupName);
                }

                // A group granted under both permission types is expanded only during the first
                // pass.
                if (groupsChecked.contains(groupName)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Group already checked: " + groupName);
                    }

                    return null;
                }

                groupsChecked.add(groupName);
                Group group = this.userAccessor.getGroup(groupName);
                // A granted group that no longer exists is logged and skipped; the search moves on
                // to the next permission.
                if (group == null) {
                    log.warn(String.format("Group %s not found, but is listed as an admin group", groupName));
                    return null;
                }

                for (ConfluenceUser candidate : this.userAccessor.getMembers(group)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Found candidate user:" + candidate);
                    }

                    String candidateName = candidate.getName();
                    if (usersChecked.contains(candidateName)) {
                        if (log.isDebugEnabled()) {
                            log.debug("Already checked: " + candidate);
                        }
                    } else {
                        usersChecked.add(candidateName);
                        if (this.isSuitableAdminUser(candidate, userToAvoid)) {
                            if (log.isDebugEnabled()) {
                                log.debug("Found: " + candidate + " is a valid user to update: " + userToAvoid);
                            }

                            return candidate;
                        }
                    }
                }
            }

            return null;
        }
    }

    // Returns an ordered set: the fixed name first, then groups with system administrator grants,
    // then groups with Confluence administrator grants. The LinkedHashSet drops repeated names but
    // keeps the order of first insertion.
    @Override
    public Set<String> getAdminGroupNames() {
        if (log.isDebugEnabled()) {
            log.debug("Searching for groups with admin permission");
        }

        Set<String> result = new LinkedHashSet<>();
        result.add("confluence-admininstrators");

        for (SpacePermission permission : this.spacePermissionManager.getGlobalPermissions("SYSTEMADMINISTRATOR")) {
            if (permission.isGroupPermission()) {
                result.add(permission.getGroup());
            }
        }

        // This count includes the fixed first entry, so it is one more than the number of new
        // system administrator groups unless that name was also granted.
        int sysAdminGroupNumber = result.size();
        if (log.isDebugEnabled()) {
            log.debug("Found " + sysAdminGroupNumber + " sysAdmin groups");
        }

        for (SpacePermission permission : this.spacePermissionManager.getGlobalPermissions("ADMINISTRATECONFLUENCE")) {
            if (permission.isGroupPermission()) {
                result.add(permission.getGroup());
            }
        }

        if (log.isDebugEnabled()) {
            // Counts only admin-grant groups that were not already in the set, so a group holding
            // both grants is counted once, in the earlier figure.
            log.debug("Found " + (result.size() - sysAdminGroupNumber) + " admin groups");
        }

        return result;
    }

    // A candidate is suitable when it is non-null and not deactivated; when a user to avoid is
    // given, it must also have a different user key.
    private boolean isSuitableAdminUser(ConfluenceUser candidate, ConfluenceUser userToAvoid) {
        if (candidate != null && !this.userAccessor.isDeactivated(candidate)) {
            if (userToAvoid == null) {
                if (log.isDebugEnabled()) {
                    log.debug("User to avoid is null");
                }

                return true;
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Checking if: " + candidate + " is an ok admin user to update: " + userToAvoid);
                }

                return !candidate.getKey().equals(userToAvoid.getKey());
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Candidate user is null or deactivated");
            }

            return false;
        }
    }

    // Returns the first directory, in the order the service lists them, that is internal, active
    // and allows creating users; it returns null when none matches.
    private Directory getInternalDirectory() {
        for (Directory directory : this.crowdDirectoryService.findAllDirectories()) {
            if (directory.getType().equals(DirectoryType.INTERNAL) && directory.isActive() && directory.getAllowedOperations().contains(OperationType.CREATE_USER)) {
                return directory;
            }
        }

        return null;
    }

    // Calls the host's logging config component reflectively, as its type is not on the plugin's classpath
    private static void setLogLevel(String name, String loggerName, String levelName) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // If the container has no component of this name, the next line throws a
        // NullPointerException; the public setLogLevel catches it along with the other reflection
        // errors.
        Object loggingConfigService = ContainerManager.getComponent(name);
        // Looked up by name with two String parameters, the logger name and the level name, on the
        // component's runtime class.
        Method setLevelForLoggerMethod = loggingConfigService.getClass().getMethod("setLevelForLogger", String.class, String.class);
        setLevelForLoggerMethod.invoke(loggingConfigService, loggerName, levelName);
    }
}
