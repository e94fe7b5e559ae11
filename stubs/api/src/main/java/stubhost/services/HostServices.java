// Part of the wiki-server stand-in: creates the host's in-memory service stand-ins together, hands
// them out by the bean ids the plug-in imports them under, and plugs them into the host's static
// look-ups (ComponentLocator, ContainerManager, SecurityConfigFactory).
package stubhost.services;

import com.atlassian.activeobjects.external.TransactionalAnnotationProcessor;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.crowd.manager.application.ApplicationService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.web.context.HttpContext;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.event.PluginLicenseChangeEvent;
import com.atlassian.upm.api.license.event.PluginLicenseRemovedEvent;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import org.apache.log4j.Logger;
import org.cyvino.plugins.techtimecore.api.util.StackTraceHelper;

/** All in-memory service stand-ins of the host, created together. */
public class HostServices {

    private static final Logger log = Logger.getLogger(HostServices.class);

    /** Name of the session attribute that holds the logged-in user's java.security.Principal
     *  (the key the plug-in's own code reads and writes: "seraph_defaultauthenticator_user"). */
    public static final String SESSION_USER_KEY = "seraph_defaultauthenticator_user";

    /** Name of the session attribute that marks a user who has logged out (the plug-in's own code
     *  sets and clears it too): while it is set the host sees nobody logged in; its login clears it. */
    public static final String LOGGED_OUT_KEY = "seraph_defaultauthenticator_logged_out_user";

    private final Map<String, Object> beans = Collections.synchronizedMap(new LinkedHashMap<>());
    // host components that the plug-in reaches only through the static look-ups
    private final Map<String, Object> components = new ConcurrentHashMap<>();
    private final UserDirectory directory = new UserDirectory();
    private final I18n i18n;
    private final Scheduler scheduler;
    private final Platform.Plugins plugins;
    private final UserDirectory.Security security = directory.new Security();
    private volatile BiFunction<Class<?>, String, Object> fallback = (type, id) -> null;

    public HostServices(HostSettings settings) {
        ClassLoader pluginClassLoader = settings.getPluginClassLoader();
        i18n = new I18n(pluginClassLoader);
        scheduler = new Scheduler(pluginClassLoader);
        plugins = new Platform.Plugins(settings.getPluginKey());
        WikiUsers users = new WikiUsers(directory);
        Settings globalSettings = settings::getBaseUrl;

        beans.put("applicationProperties", new Platform.Properties(settings));
        beans.put("pluginAccessor", plugins);
        beans.put("pluginController", new PluginController() {
        });
        beans.put("userManager", users.new Sal());
        beans.put("confluenceUserManager", users.new Users());
        beans.put("txTemplate", new Platform.Transactions());
        beans.put("pluginSettingsFactory", new Platform.Settings());
        beans.put("loginUriProvider", new Platform.LoginUris(settings.getContextPath()));
        beans.put("templateRenderer", new VelocityTemplates(pluginClassLoader, i18n));
        beans.put("i18nResolver", i18n);
        beans.put("pluginLicenseEventRegistry", new Events.LicenceRegistry());
        beans.put("eventPublisher", new Events.Publisher());
        beans.put("pluginLicenseManager", new Platform.Unpaid());
        beans.put("httpContext", new HttpContext() {
        });
        beans.put("authenticationController", new AuthenticationController() {
        });
        beans.put("schedulerService", scheduler);
        beans.put("activeObjects", new EntityStore());
        beans.put("outboundWhitelist", new Platform.Whitelist());
        beans.put("xsrfRequestValidator", new Platform.XsrfValidator());
        beans.put("xsrfTokenAccessor", new Platform.XsrfTokens());
        beans.put("crowdService", directory.new Crowd());
        beans.put("directoryInstanceLoader", directory.new Loader());
        beans.put("bootstrapManager", new Platform.Homes(settings.getHomeDir()));
        beans.put("confluenceAccessManager", users.new Access());
        beans.put("permissionManager", users.new Permissions());
        beans.put("pageService", new Pages());
        beans.put("spacePermissionManager", users.new Grants());
        beans.put("userAccessor", users.new Accessor());
        beans.put("settingsManager", (SettingsManager) () -> globalSettings);
        beans.put("crowdDirectoryService", directory.new Directories());
        beans.put("groupManager", users.new Groups());
        beans.put("clusterManager", new Platform.Cluster());
        beans.put("cacheManager", new Caches());
        beans.put("clusterLockService", new Platform.ClusterLocks());
        beans.put("stackTraceHelper", new StackTraceHelper());
        beans.put("transactionalAnnotationProcessor", new TransactionalAnnotationProcessor() {
        });

        components.put("embeddedCrowdApplicationDao", directory.new Applications());
        components.put("applicationService", new ApplicationService() {
            @Override
            public String toString() {
                return "host crowd ApplicationService";
            }
        });
        components.put("loggingConfigService", new Platform.LoggingConfig());
    }

    /** bean id -> service object (read only; see override). */
    public Map<String, Object> beans() {
        return Collections.unmodifiableMap(beans);
    }

    /** Replace one bean before the runner builds the Spring context (used by job tests only). */
    public void override(String beanId, Object service) {
        if (!beans.containsKey(beanId)) {
            throw new IllegalArgumentException("No host bean " + beanId);
        }
        beans.put(beanId, service);
    }

    /** Adds an i18n bundle of the plug-in (a base name such as "i18n/easysso"). */
    public void addI18nBundle(String baseName) {
        i18n.addBundle(baseName);
    }

    /** The plug-in's information (version and plugin-info params) that the PluginAccessor answers with. */
    public void setPluginInformation(PluginInformation information) {
        plugins.setInformation(information);
    }

    /** The user when the username and password match a known, active user, else null. */
    public ConfluenceUser authenticate(String username, String password) {
        return directory.authenticate(username, password);
    }

    /** The user behind a request: the Principal in the session under SESSION_USER_KEY, or null. */
    public ConfluenceUser currentUser(HttpServletRequest req) {
        return directory.currentUser(req);
    }

    /** Installs the static look-ups: by id and type among the beans and components, then the fallback. */
    public void installStaticLocators() {
        Locator.install(new Locator(this));
        Container.install(new Container(this));
        SecurityConfigFactory.setInstance(security);
    }

    /** Lets the static locators also find plug-in beans. */
    public void setComponentFallback(BiFunction<Class<?>, String, Object> lookup) {
        this.fallback = lookup;
    }

    public void start() {
        scheduler.start();
    }

    public void stop() {
        scheduler.stop();
        Locator.install(null);
        Container.install(null);
        SecurityConfigFactory.setInstance(null);
    }

    /** Publishes an event: the marketplace licence events through the licence registry, others through the EventPublisher. */
    public void publish(Object event) {
        if (event instanceof PluginLicenseChangeEvent || event instanceof PluginLicenseRemovedEvent) {
            if (beans.get("pluginLicenseEventRegistry") instanceof Events.LicenceRegistry registry) {
                registry.publish(event);
            } else {
                log.warn("The licence event registry was replaced; " + event.getClass().getSimpleName() + " not delivered");
            }
        } else {
            ((EventPublisher) beans.get("eventPublisher")).publish(event);
        }
    }

    /** The component under the id (bean or host component), or null. */
    private Object byId(String id) {
        Object bean = beans.get(id);
        return bean != null ? bean : components.get(id);
    }

    /** The first bean or host component of the type, or null. */
    private Object byType(Class<?> type) {
        synchronized (beans) {
            for (Object bean : beans.values()) {
                if (type.isInstance(bean)) {
                    return bean;
                }
            }
        }
        return components.values().stream().filter(type::isInstance).findFirst().orElse(null);
    }

    /** SAL's static component look-up over these services. */
    private static final class Locator extends ComponentLocator {
        private final HostServices services;

        Locator(HostServices services) {
            this.services = services;
        }

        static void install(Locator locator) {
            setComponentLocator(locator);
        }

        @Override
        protected <T> T getComponentInternal(Class<T> iface) {
            Object component = services.byType(iface);
            if (component == null) {
                component = services.fallback.apply(iface, null);
            }
            return iface.isInstance(component) ? iface.cast(component) : null;
        }

        @Override
        protected <T> T getComponentInternal(Class<T> iface, String componentKey) {
            Object component = services.byId(componentKey);
            if (!iface.isInstance(component)) {
                component = services.fallback.apply(iface, componentKey);
            }
            return iface.isInstance(component) ? iface.cast(component) : null;
        }
    }

    /** The wiki's static container look-up over these services. */
    private static final class Container extends ContainerManager {
        private final HostServices services;

        Container(HostServices services) {
            this.services = services;
        }

        static void install(Container container) {
            setContainerManager(container);
        }

        @Override
        protected Object getComponentInternal(String key) {
            Object component = services.byId(key);
            return component != null ? component : services.fallback.apply(null, key);
        }
    }
}
