// Part of the wiki-server stand-in: the host itself, which loads and runs the plug-in as the wiki
// server does (its main class).
package stubhost;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.webresource.condition.UrlReadingCondition;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.atlassian.templaterenderer.TemplateRenderer;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.Servlet;
import jakarta.ws.rs.Path;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

import stubhost.services.HostServices;
import stubhost.services.HostSettings;

/**
 * The wiki server stand-in: loads the plug-in as the host does. It wires the plug-in's Spring
 * components with the host's services, mounts what the plug-in's descriptor declares (servlets,
 * filters, REST resources, i18n, conditions, template context items), serves the host's own
 * login, logout and dashboard pages, and runs the plug-in's lifecycle (enabled event, onStart,
 * onStop).
 */
public class Host {

    private static final Logger log = Logger.getLogger(Host.class);

    /** The plug-in's packages that the host scans for components (not org.cyvino.bamboo). */
    static final String[] PLUGIN_PACKAGES = {"org.cyvino.easysso", "org.cyvino.confluence.plugins.easysso"};

    private final HostSettings settings;
    private final HostServices services;
    private final PluginDescriptor descriptor;
    private AnnotationConfigApplicationContext context;
    private Server server;
    // the web-item and web-resource conditions by module key, made and initialised at start
    private final Map<String, List<Object>> conditions = new LinkedHashMap<>();

    // Jersey warns about every resource registered as an instance (jersey#3700), though it serves them
    private static final java.util.logging.Logger JERSEY_PROVIDERS = java.util.logging.Logger.getLogger("org.glassfish.jersey.internal.inject.Providers");

    static {
        JERSEY_PROVIDERS.setLevel(java.util.logging.Level.SEVERE);
    }

    public Host(HostSettings settings) {
        this.settings = settings;
        configureLogging();
        try {
            this.descriptor = PluginDescriptor.read(settings.getPluginClassLoader());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the plug-in's descriptor", e);
        }
        this.services = new HostServices(settings);
    }

    /** Settings for a host on the given port, context path and home, with the plug-in on this class path. */
    public static HostSettings settings(int port, String contextPath, File home) throws Exception {
        ClassLoader pluginClassLoader = Host.class.getClassLoader();
        return new HostSettings(port, contextPath, home, PluginDescriptor.read(pluginClassLoader).key, pluginClassLoader);
    }

    public HostServices services() {
        return services;
    }

    public String baseUrl() {
        return settings.getBaseUrl();
    }

    public ApplicationContext context() {
        return context;
    }

    public void start() throws Exception {
        log.info("Starting the host at " + baseUrl() + " with plug-in " + descriptor.key + " " + descriptor.version
                + ", home " + settings.getHomeDir().getAbsolutePath());
        descriptor.i18nBundles.forEach(services::addI18nBundle);
        services.setPluginInformation(new PluginInformation(descriptor.version, descriptor.params));
        log.info("ActiveObjects entities of the plug-in: " + descriptor.aoEntities);
        services.start();
        services.installStaticLocators();
        services.setComponentFallback(this::lookup);

        // host services under their bean ids, then the plug-in's components
        context = new AnnotationConfigApplicationContext();
        services.beans().forEach((id, service) -> context.getBeanFactory().registerSingleton(id,
                service instanceof TemplateRenderer renderer ? new ContextItemRenderer(renderer, this::contextItems) : service));
        context.scan(PLUGIN_PACKAGES);
        context.refresh();

        server = new Server(settings.getPort());
        server.setHandler(mount());

        for (PluginDescriptor.ConditionRef ref : descriptor.conditions) {
            Object condition = create(Class.forName(ref.className()));
            if (condition instanceof Condition c) {
                c.init(ref.params());
            } else if (condition instanceof UrlReadingCondition c) {
                c.init(ref.params());
            }
            conditions.computeIfAbsent(ref.moduleKey(), k -> new ArrayList<>()).add(condition);
        }

        Plugin plugin = context.getBean(PluginAccessor.class).getPlugins().stream()
                .filter(p -> p.getKey().equals(descriptor.key)).findFirst().orElseThrow();
        services.publish(new PluginEnabledEvent(plugin));
        log.info("Plug-in enabled: " + descriptor.key);
        context.getBeansOfType(LifecycleAware.class).values().forEach(LifecycleAware::onStart);
        server.start();
        log.info("Host started at " + baseUrl());
    }

    public void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
        if (context != null && context.isActive()) {
            context.getBeansOfType(LifecycleAware.class).values().forEach(LifecycleAware::onStop);
            context.close();
        }
        services.stop();
        log.info("Host stopped");
    }

    /** The web application: host filters and pages, the plug-in's filters, servlets and REST modules. */
    private ServletContextHandler mount() throws Exception {
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath(settings.getContextPath());
        // the wiki's login filter (Seraph) keeps its configuration in the servlet context
        handler.setAttribute("seraph_config", SecurityConfigFactory.getInstance());
        LoginUriProvider loginUriProvider = context.getBean(LoginUriProvider.class);

        // filters in order: current user, plug-in filters up to before-login, login check, the rest
        handler.addFilter(new FilterHolder(new HostWeb.UserFilter(services)), "/*", EnumSet.of(DispatcherType.REQUEST));
        boolean loginCheckAdded = false;
        for (PluginDescriptor.WebModule module : descriptor.filters) {
            if (!loginCheckAdded && !List.of("after-encoding", "before-login").contains(module.location())) {
                addLoginCheck(handler, loginUriProvider);
                loginCheckAdded = true;
            }
            FilterHolder holder = new FilterHolder(new HostWeb.PluginFilter((Filter) create(Class.forName(module.className()))));
            holder.setName(module.key());
            holder.setInitParameters(module.initParams());
            EnumSet<DispatcherType> dispatchers = EnumSet.noneOf(DispatcherType.class);
            module.dispatchers().forEach(d -> dispatchers.add(DispatcherType.valueOf(d)));
            for (String pattern : module.urlPatterns()) {
                handler.addFilter(holder, pattern, dispatchers.isEmpty() ? EnumSet.of(DispatcherType.REQUEST) : dispatchers);
            }
            log.info("Filter " + module.key() + " (" + module.location() + ", " + module.weight() + ") on " + module.urlPatterns());
        }
        if (!loginCheckAdded) {
            addLoginCheck(handler, loginUriProvider);
        }

        for (PluginDescriptor.WebModule module : descriptor.servlets) {
            ServletHolder holder = new ServletHolder(module.key(), new HostWeb.PluginServlet((Servlet) create(Class.forName(module.className()))));
            holder.setInitParameters(module.initParams());
            for (String pattern : module.urlPatterns()) {
                handler.addServlet(holder, "/plugins/servlet" + pattern);
            }
            log.info("Servlet " + module.key() + " on " + module.urlPatterns());
        }

        for (PluginDescriptor.RestModule module : descriptor.restModules) {
            ResourceConfig config = new ResourceConfig().register(JacksonFeature.class)
                    .property(ServerProperties.WADL_FEATURE_DISABLE, true);
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
            for (String pkg : PLUGIN_PACKAGES) {
                for (BeanDefinition definition : scanner.findCandidateComponents(pkg)) {
                    config.register(create(Class.forName(definition.getBeanClassName())));
                }
            }
            String path = "/rest" + module.path() + "/" + module.version() + "/*";
            handler.addServlet(new ServletHolder(module.key(), new HostWeb.PluginServlet(new ServletContainer(config))), path);
            log.info("REST " + module.key() + " at " + path + ": " + config.getInstances().size() + " resources");
        }

        handler.addServlet(new ServletHolder(new HostWeb.LoginServlet(services, baseUrl(), () -> webItems("login"))), "/login.action");
        handler.addServlet(new ServletHolder(new HostWeb.LogoutServlet()), "/logout.action");
        handler.addServlet(new ServletHolder(new HostWeb.DashboardServlet(services)), "/dashboard.action");
        handler.addServlet(new ServletHolder(new HostWeb.RootServlet()), "");
        return handler;
    }

    private void addLoginCheck(ServletContextHandler handler, LoginUriProvider loginUriProvider) {
        handler.addFilter(new FilterHolder(new HostWeb.LoginCheckFilter(services, loginUriProvider)), "/*", EnumSet.of(DispatcherType.REQUEST));
    }

    /** The web-items of a section that their conditions show now (no condition: shown). */
    private List<PluginDescriptor.WebItem> webItems(String section) {
        // Each condition's shouldDisplay gets an empty map here, whereas the wiki server passes a
        // context built for the request, such as the current user. A condition that reads that
        // context therefore sees no user on this host's login page.
        return descriptor.webItems.stream().filter(item -> item.section().equals(section))
                .filter(item -> conditions.getOrDefault(item.key(), List.of()).stream()
                        .allMatch(c -> !(c instanceof Condition condition) || condition.shouldDisplay(Map.of())))
                .toList();
    }

    /** The plug-in's bean of that class, or a new instance wired by Spring. */
    private Object create(Class<?> type) {
        Object bean = context.getBeanProvider(type).getIfUnique();
        return bean != null ? bean : context.getAutowireCapableBeanFactory().createBean(type);
    }

    /** Look-up for the static locators: a bean by id, else the single bean of the type. */
    private Object lookup(Class<?> type, String id) {
        if (context == null || !context.isActive()) {
            return null;
        }
        if (id != null && context.containsBean(id)) {
            return context.getBean(id);
        }
        return type == null ? null : context.getBeanProvider(type).getIfUnique();
    }

    /** The template context items, by context key. */
    private Map<String, Object> contextItems() {
        Map<String, Object> items = new LinkedHashMap<>();
        for (PluginDescriptor.ContextItem item : descriptor.contextItems) {
            try {
                items.put(item.contextKey(), create(Class.forName(item.className())));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Template context item " + item.key(), e);
            }
        }
        return items;
    }

    /** log4j 1: console and <home>/logs/atlassian-confluence.log at INFO, the plug-in at DEBUG. */
    private void configureLogging() {
        Logger root = Logger.getRootLogger();
        PatternLayout layout = new PatternLayout("%d{ISO8601} %t %-5p [%c] %m%n");
        root.removeAppender("host-console");
        root.removeAppender("host-file");
        ConsoleAppender console = new ConsoleAppender(layout);
        console.setName("host-console");
        root.addAppender(console);
        File logs = new File(settings.getHomeDir(), "logs");
        logs.mkdirs();
        try {
            FileAppender file = new FileAppender(layout, new File(logs, "atlassian-confluence.log").getPath(), true);
            file.setName("host-file");
            root.addAppender(file);
        } catch (IOException e) {
            log.error("Cannot write the log file in " + logs, e);
        }
        root.setLevel(Level.INFO);
        Logger.getLogger("org.cyvino").setLevel(Level.DEBUG);
    }

    /** A free local port. */
    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("port", "8090"));
        String contextPath = System.getProperty("context", "/confluence");
        File home = new File(System.getProperty("home", "target/home"));
        Host host = new Host(settings(port, contextPath, home));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                host.stop();
            } catch (Exception e) {
                log.error("Stopping the host failed", e);
            }
        }));
        host.start();
        host.server.join();
    }
}
