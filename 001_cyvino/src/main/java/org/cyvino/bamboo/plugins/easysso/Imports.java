/*
 * Gathers host and library services into one constructor so that the plugin's annotation scanner
 * declares each of them as a dependency of the plugin. Every field is final and is set once from
 * the matching constructor argument. The @ComponentImport fields bring in services the host
 * exports: SAL, the plugin system, licensing, events, scheduling, Active Objects, XSRF, Crowd,
 * Bamboo users and permissions, caching and cluster locks. The last field is instead built from a
 * class on the plugin's classpath.
 */
package org.cyvino.bamboo.plugins.easysso;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.TransactionalAnnotationProcessor;
import com.atlassian.bamboo.security.BambooPermissionManager;
import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.cache.CacheManager;
import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.spring.scanner.annotation.component.ClasspathComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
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

import org.cyvino.plugins.techtimecore.api.util.StackTraceHelper;

/**
 * Has no methods. Its role lies in the annotated fields, which the scanner reads to register the
 * imports, so other components can receive these services through their own constructors.
 */
public class Imports {
    @ComponentImport
    private final StackTraceHelper stackTraceHelper;
    @ComponentImport
    private final ApplicationProperties applicationProperties;
    @ComponentImport
    private final PluginAccessor pluginAccessor;
    @ComponentImport
    private final PluginController pluginController;
    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final TransactionTemplate transactionTemplate;
    @ComponentImport
    private final PluginSettingsFactory pluginSettingsFactory;
    @ComponentImport
    private final LoginUriProvider loginUriProvider;
    @ComponentImport
    private final TemplateRenderer templateRenderer;
    @ComponentImport
    private final I18nResolver i18nResolver;
    @ComponentImport
    private final PluginLicenseEventRegistry pluginLicenseEventRegistry;
    @ComponentImport
    private final EventPublisher eventPublisher;
    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;
    @ComponentImport
    private final HttpContext httpContext;
    @ComponentImport
    private final AuthenticationController authenticationController;
    @ComponentImport
    private final SchedulerService schedulerService;
    /**
     * Active Objects gives the plugin its own database tables. It works together with the
     * transaction processor declared last.
     */
    @ComponentImport
    private final ActiveObjects activeObjects;
    @ComponentImport
    private final XsrfRequestValidator xsrfRequestValidator;
    @ComponentImport
    private final XsrfTokenAccessor xsrfTokenAccessor;
    @ComponentImport
    private final BambooUserManager bambooUserManager;
    @ComponentImport
    private final CrowdService crowdService;
    @ComponentImport
    private final DirectoryInstanceLoader directoryInstanceLoader;
    @ComponentImport
    private final CrowdDirectoryService crowdDirectoryService;
    @ComponentImport
    private final BambooPermissionManager bambooPermissionManager;
    @ComponentImport
    private final CacheManager cacheManager;
    /**
     * ClusterLockService comes from the beehive package and gives locks that hold across cluster
     * nodes, not just within one JVM.
     */
    @ComponentImport
    private final ClusterLockService clusterLockService;
    @ClasspathComponent
    private final TransactionalAnnotationProcessor transactionalAnnotationProcessor;

    /**
     * Spring resolves each parameter by its type, so the order here only has to line up with the
     * assignments below. Adding a service means adding a field, a parameter and an assignment
     * together.
     */
    public Imports(StackTraceHelper stackTraceHelper, ApplicationProperties applicationProperties, PluginAccessor pluginAccessor, PluginController pluginController, UserManager userManager, TransactionTemplate transactionTemplate, PluginSettingsFactory pluginSettingsFactory, LoginUriProvider loginUriProvider, TemplateRenderer templateRenderer, I18nResolver i18nResolver,
                   PluginLicenseEventRegistry pluginLicenseEventRegistry, EventPublisher eventPublisher, PluginLicenseManager pluginLicenseManager, HttpContext httpContext,AuthenticationController authenticationController, SchedulerService schedulerService, ActiveObjects activeObjects, XsrfRequestValidator xsrfRequestValidator, XsrfTokenAccessor xsrfTokenAccessor,BambooUserManager bambooUserManager, CrowdService crowdService, DirectoryInstanceLoader directoryInstanceLoader, CrowdDirectoryService crowdDirectoryService,
                   BambooPermissionManager bambooPermissionManager, CacheManager cacheManager, ClusterLockService clusterLockService,TransactionalAnnotationProcessor transactionalAnnotationProcessor ) {
        this.stackTraceHelper = stackTraceHelper;
        this.applicationProperties = applicationProperties;
        this.pluginAccessor = pluginAccessor;
        this.pluginController = pluginController;
        this.userManager = userManager;
        this.transactionTemplate = transactionTemplate;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.i18nResolver = i18nResolver;
        this.pluginLicenseEventRegistry = pluginLicenseEventRegistry;
        this.eventPublisher = eventPublisher;
        this.pluginLicenseManager = pluginLicenseManager;
        this.httpContext = httpContext;
        this.authenticationController = authenticationController;
        this.schedulerService = schedulerService;
        this.activeObjects = activeObjects;
        this.xsrfRequestValidator = xsrfRequestValidator;
        this.xsrfTokenAccessor = xsrfTokenAccessor;
        this.bambooUserManager=bambooUserManager;
        this.crowdService=crowdService;
        this.directoryInstanceLoader=directoryInstanceLoader;
        this.crowdDirectoryService=crowdDirectoryService;
        this.bambooPermissionManager = bambooPermissionManager;
        this.cacheManager=cacheManager;
        this.clusterLockService=clusterLockService;
        this.transactionalAnnotationProcessor=transactionalAnnotationProcessor;
    }
}
