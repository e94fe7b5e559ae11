/*
 * Pulls host-application and library services into the plugin's Spring context so that other
 * components in this package can have them injected. Each private final field carries
 * @ComponentImport, which the Atlassian spring scanner reads when the plugin is built to declare
 * an OSGi service import. Where a string is given, it becomes the imported bean's id. The single
 * constructor takes every service as a parameter and stores it in the matching field. The
 * container must satisfy every parameter, so a service the host does not provide leaves this
 * component unable to be constructed. The class has no methods, and its effect comes from the
 * annotations and the wiring they produce.
 */
package org.cyvino.confluence.plugins.easysso;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.TransactionalAnnotationProcessor;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.content.service.PageService;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.security.access.ConfluenceAccessManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.spring.scanner.annotation.component.ClasspathComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.web.context.HttpContext;
import com.atlassian.sal.api.xsrf.XsrfRequestValidator;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.user.GroupManager;

import org.cyvino.plugins.techtimecore.api.util.StackTraceHelper;

/**
 * Holds no behaviour of its own. Adding a service import means adding three things together: the
 * annotated field, a constructor parameter and the assignment. Leaving a final field unassigned
 * does not compile.
 */
public class Imports {

    /**
     * The container matches parameters by type. The two UserManager parameters are different
     * types, the SAL one and com.atlassian.user.UserManager, so they do not clash. The parameter
     * order differs from the assignment order below, for example around the two license services,
     * which does not matter because each assignment is by field name.
     */
    public Imports(ApplicationProperties applicationProperties,
                   PluginAccessor pluginAccessor,
                   PluginController pluginController,
                   UserManager userManager,
                   com.atlassian.user.UserManager confluenceUserManager,
                   TransactionTemplate txTemplate,
                   PluginSettingsFactory pluginSettingsFactory,
                   LoginUriProvider loginUriProvider,
                   TemplateRenderer templateRenderer,
                   I18nResolver i18nResolver,
                   PluginLicenseEventRegistry pluginLicenseEventRegistry,
                   EventPublisher eventPublisher,
                   PluginLicenseManager pluginLicenseManager,
                   HttpContext httpContext,
                   AuthenticationController authenticationController,
                   SchedulerService schedulerService,
                   ActiveObjects activeObjects,
                   OutboundWhitelist outboundWhitelist,
                   XsrfRequestValidator xsrfRequestValidator,
                   XsrfTokenAccessor xsrfTokenAccessor,
                   CrowdService crowdService,
                   DirectoryInstanceLoader directoryInstanceLoader,
                   BootstrapManager bootstrapManager,
                   ConfluenceAccessManager confluenceAccessManager,
                   PermissionManager permissionManager,
                   UserAccessor userAccessor,
                   CacheManager cacheManager,
                   PageService pageService,
                   SpacePermissionManager spacePermissionManager,
                   SettingsManager settingsManager,
                   CrowdDirectoryService crowdDirectoryService,
                   GroupManager groupManager,
                   ClusterLockService clusterLockService,
                   ClusterManager clusterManager,
                   StackTraceHelper stackTraceHelper,
                   TransactionalAnnotationProcessor transactionalAnnotationProcessor) {
        // The constructor only stores references and makes no call on any service, so building
        // this object does not depend on any service's state.
        this.applicationProperties = applicationProperties;
        this.pluginAccessor = pluginAccessor;
        this.pluginController = pluginController;
        this.userManager = userManager;
        this.confluenceUserManager = confluenceUserManager;
        this.txTemplate = txTemplate;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.i18nResolver = i18nResolver;
        this.pluginLicenseManager = pluginLicenseManager;
        this.eventPublisher = eventPublisher;
        this.pluginLicenseEventRegistry = pluginLicenseEventRegistry;
        this.httpContext = httpContext;
        this.authenticationController = authenticationController;
        this.schedulerService = schedulerService;
        this.activeObjects = activeObjects;
        this.outboundWhitelist = outboundWhitelist;
        this.xsrfRequestValidator = xsrfRequestValidator;
        this.xsrfTokenAccessor = xsrfTokenAccessor;
        this.crowdService = crowdService;
        this.directoryInstanceLoader = directoryInstanceLoader;
        this.bootstrapManager = bootstrapManager;
        this.confluenceAccessManager = confluenceAccessManager;
        this.permissionManager = permissionManager;
        this.userAccessor = userAccessor;
        this.cacheManager = cacheManager;
        this.pageService = pageService;
        this.spacePermissionManager = spacePermissionManager;
        this.settingsManager = settingsManager;
        this.crowdDirectoryService = crowdDirectoryService;
        this.groupManager = groupManager;
        this.clusterLockService = clusterLockService;
        this.clusterManager = clusterManager;
        this.stackTraceHelper = stackTraceHelper;
        this.transactionalAnnotationProcessor = transactionalAnnotationProcessor;
    }

    /**
     * The annotation value is the bean id under which the imported service is registered in the
     * plugin context, so other components can refer to it by that id as well as by type.
     */
    @ComponentImport("applicationProperties")
    private final ApplicationProperties applicationProperties;

    @ComponentImport("pluginAccessor")
    private final PluginAccessor pluginAccessor;

    @ComponentImport("pluginController")
    private final PluginController pluginController;

    @ComponentImport("userManager")
    private final UserManager userManager;

    /**
     * Confluence's own user manager from the com.atlassian.user API, kept under its own id so it
     * stays distinct from the SAL UserManager imported just above.
     */
    @ComponentImport("confluenceUserManager")
    private final com.atlassian.user.UserManager confluenceUserManager;

    /**
     * Registered as txTemplate rather than under a name derived from the type, so any lookup by id
     * must use this spelling.
     */
    @ComponentImport("txTemplate")
    private final TransactionTemplate txTemplate;

    @ComponentImport("pluginSettingsFactory")
    private final PluginSettingsFactory pluginSettingsFactory;

    @ComponentImport("loginUriProvider")
    private final LoginUriProvider loginUriProvider;

    @ComponentImport("templateRenderer")
    private final TemplateRenderer templateRenderer;

    @ComponentImport("i18nResolver")
    private final I18nResolver i18nResolver;

    @ComponentImport("pluginLicenseEventRegistry")
    private final PluginLicenseEventRegistry pluginLicenseEventRegistry;

    @ComponentImport("eventPublisher")
    private final EventPublisher eventPublisher;

    @ComponentImport("pluginLicenseManager")
    private final PluginLicenseManager pluginLicenseManager;

    @ComponentImport("httpContext")
    private final HttpContext httpContext;

    @ComponentImport("authenticationController")
    private final AuthenticationController authenticationController;

    @ComponentImport("schedulerService")
    private final SchedulerService schedulerService;

    /**
     * ActiveObjects is the plugin's database access service. Transactional handling of methods
     * that use it comes from the processor declared at the end of this class.
     */
    @ComponentImport("activeObjects")
    private final ActiveObjects activeObjects;

    @ComponentImport("outboundWhitelist")
    private final OutboundWhitelist outboundWhitelist;

    /**
     * The XSRF validator checks tokens on incoming requests, and the token accessor reads or
     * issues them, so the two are used as a pair.
     */
    @ComponentImport("xsrfRequestValidator")
    private final XsrfRequestValidator xsrfRequestValidator;

    @ComponentImport("xsrfTokenAccessor")
    private final XsrfTokenAccessor xsrfTokenAccessor;

    /**
     * CrowdService is the embedded Crowd user API and is separate from the Confluence user
     * managers above. The directory loader and directory service below work with the same Crowd
     * directories.
     */
    @ComponentImport("crowdService")
    private final CrowdService crowdService;

    @ComponentImport("directoryInstanceLoader")
    private final DirectoryInstanceLoader directoryInstanceLoader;

    @ComponentImport("bootstrapManager")
    private final BootstrapManager bootstrapManager;

    @ComponentImport("confluenceAccessManager")
    private final ConfluenceAccessManager confluenceAccessManager;

    @ComponentImport("permissionManager")
    private final PermissionManager permissionManager;

    @ComponentImport("pageService")
    private final PageService pageService;

    @ComponentImport("spacePermissionManager")
    private final SpacePermissionManager spacePermissionManager;

    @ComponentImport("userAccessor")
    private final UserAccessor userAccessor;

    @ComponentImport("settingsManager")
    private final SettingsManager settingsManager;

    @ComponentImport("crowdDirectoryService")
    private final CrowdDirectoryService crowdDirectoryService;

    @ComponentImport("groupManager")
    private final GroupManager groupManager;

    /**
     * The cluster manager and the cluster lock service support work on clustered installations.
     * Locks from the lock service are shared across all nodes rather than held per JVM.
     */
    @ComponentImport("clusterManager")
    private final ClusterManager clusterManager;

    @ComponentImport("cacheManager")
    private final CacheManager cacheManager;

    @ComponentImport("clusterLockService")
    private final ClusterLockService clusterLockService;

    /**
     * No id is given, so the scanner uses the default bean name for the type. This service comes
     * from the org.cyvino.plugins.techtimecore API rather than from an Atlassian API.
     */
    @ComponentImport
    private final StackTraceHelper stackTraceHelper;

    @ClasspathComponent
    private final TransactionalAnnotationProcessor transactionalAnnotationProcessor;
}
