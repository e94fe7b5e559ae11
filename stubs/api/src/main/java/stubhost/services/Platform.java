// Part of the wiki-server stand-in: stands in for the host's platform services: SAL plugin settings,
// transactions, application properties, login URI, XSRF token accessor and validator; the wiki's
// settings and bootstrap managers; the outbound whitelist; cluster manager and cluster locks; the
// plug-in accessor; the marketplace licence manager; the host's logging configuration.
package stubhost.services;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.confluence.cluster.NodeStatus;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.xsrf.XsrfRequestValidator;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

final class Platform {

    private Platform() {
    }

    /** SAL plugin settings: one global map; storing null removes the key. */
    static final class Settings implements PluginSettingsFactory {
        private final Map<String, Object> values = new HashMap<>();
        private final PluginSettings global = new PluginSettings() {
            @Override
            public Object get(String key) {
                synchronized (values) {
                    return values.get(key);
                }
            }

            @Override
            public Object put(String key, Object value) {
                synchronized (values) {
                    return value == null ? values.remove(key) : values.put(key, value);
                }
            }

            @Override
            public Object remove(String key) {
                synchronized (values) {
                    return values.remove(key);
                }
            }
        };

        @Override
        public PluginSettings createGlobalSettings() {
            return global;
        }
    }

    /** SAL transactions: runs each callback, one at a time. */
    static final class Transactions implements TransactionTemplate {
        @Override
        public synchronized <T> T execute(TransactionCallback<T> action) {
            return action.doInTransaction();
        }
    }

    /** SAL application properties: the base URL, the home directory and platform id "conf". */
    static final class Properties implements ApplicationProperties {
        private final HostSettings settings;

        Properties(HostSettings settings) {
            this.settings = settings;
        }

        @Override
        public String getBaseUrl(UrlMode urlMode) {
            return settings.getBaseUrl();
        }

        @Override
        public File getHomeDirectory() {
            return settings.getHomeDir();
        }

        @Override
        public String getPlatformId() {
            return "conf";
        }
    }

    /** The wiki's bootstrap manager: the local home is the home directory, the shared home its "shared-home". */
    static final class Homes implements BootstrapManager {
        private final File localHome;
        private final File sharedHome;

        Homes(File homeDir) {
            this.localHome = homeDir;
            this.sharedHome = new File(homeDir, "shared-home");
            localHome.mkdirs();
            sharedHome.mkdirs();
        }

        @Override
        public File getLocalHome() {
            return localHome;
        }

        @Override
        public File getSharedHome() {
            return sharedHome;
        }
    }

    /**
     * SAL login URI: contextPath + "/login.action?os_destination=" + the return URI's path (and query)
     * relative to the context path, URL-encoded; without the parameter when that path is empty.
     */
    static final class LoginUris implements LoginUriProvider {
        private final String contextPath;

        LoginUris(String contextPath) {
            this.contextPath = contextPath;
        }

        @Override
        public URI getLoginUri(URI returnUri) {
            String destination = returnUri.isAbsolute()
                    ? returnUri.getRawPath() + (returnUri.getRawQuery() == null ? "" : "?" + returnUri.getRawQuery())
                    : returnUri.toString();
            if (!contextPath.isEmpty() && (destination.equals(contextPath) || destination.startsWith(contextPath + "/"))) {
                destination = destination.substring(contextPath.length());
            }
            return URI.create(contextPath + "/login.action"
                    + (destination.isEmpty() ? "" : "?os_destination=" + URLEncoder.encode(destination, StandardCharsets.UTF_8)));
        }
    }

    /** The session attribute that holds the XSRF token. */
    static final String XSRF_TOKEN_KEY = "atlassian.xsrf.token";

    /** SAL XSRF token: one random token per session, issued on demand. */
    static final class XsrfTokens implements XsrfTokenAccessor {
        private final SecureRandom random = new SecureRandom();

        @Override
        public String getXsrfToken(HttpServletRequest request, HttpServletResponse response, boolean create) {
            HttpSession session = request.getSession(create);
            if (session == null) {
                return null;
            }
            String token = (String) session.getAttribute(XSRF_TOKEN_KEY);
            if (token == null && create) {
                byte[] bytes = new byte[20];
                random.nextBytes(bytes);
                token = HexFormat.of().formatHex(bytes);
                session.setAttribute(XSRF_TOKEN_KEY, token);
            }
            return token;
        }
    }

    /**
     * SAL XSRF check: passes when the request has header "X-Atlassian-Token: no-check" or its
     * atl_token parameter equals the session's token.
     */
    static final class XsrfValidator implements XsrfRequestValidator {
        @Override
        public boolean validateRequestPassesXsrfChecks(HttpServletRequest request) {
            if ("no-check".equalsIgnoreCase(request.getHeader("X-Atlassian-Token"))) {
                return true;
            }
            HttpSession session = request.getSession(false);
            String token = session == null ? null : (String) session.getAttribute(XSRF_TOKEN_KEY);
            return token != null && token.equals(request.getParameter("atl_token"));
        }
    }

    /** The outbound whitelist: the administrator has whitelisted nothing, so no URI is admitted. */
    static final class Whitelist implements OutboundWhitelist {
        @Override
        public boolean isAllowed(URI uri) {
            return false;
        }
    }

    /** The wiki's cluster manager of a server that is not clustered: no nodes, no node of its own. */
    static final class Cluster implements ClusterManager {
        @Override
        public boolean isClustered() {
            return false;
        }

        @Override
        public Map<ClusterNodeInformation, NodeStatus> getNodeStatusMap() {
            return Map.of();
        }

        @Override
        public ClusterNodeInformation getThisNodeInformation() {
            return null;
        }
    }

    /** Cluster locks: a reentrant lock per name. */
    static final class ClusterLocks implements ClusterLockService {
        private final Map<String, ClusterLock> locks = new ConcurrentHashMap<>();

        @Override
        public ClusterLock getLockForName(String lockName) {
            return locks.computeIfAbsent(lockName, name -> new NamedLock());
        }

        private static final class NamedLock extends ReentrantLock implements ClusterLock {
        }
    }

    /** The plug-in accessor: knows the one plug-in, whose information the runner sets from the descriptor. */
    static final class Plugins implements PluginAccessor {
        private final String pluginKey;
        private volatile PluginInformation information = new PluginInformation(null, Map.of());
        final Plugin plugin = new Plugin() {
            @Override
            public String getKey() {
                return pluginKey;
            }

            @Override
            public PluginInformation getPluginInformation() {
                return information;
            }

            @Override
            public String toString() {
                return pluginKey;
            }
        };

        Plugins(String pluginKey) {
            this.pluginKey = pluginKey;
        }

        void setInformation(PluginInformation information) {
            this.information = information;
        }

        @Override
        public Collection<Plugin> getPlugins() {
            return List.of(plugin);
        }
    }

    /** The marketplace licence manager: no licence is installed, ever. */
    static final class Unpaid implements PluginLicenseManager {
        @Override
        public Option<PluginLicense> getLicense() {
            return Option.none();
        }
    }

    /** The host's logging configuration ("loggingConfigService"), which the plug-in calls by reflection. */
    public static final class LoggingConfig {
        /** Sets the log4j level (e.g. "DEBUG") of the named logger. */
        public void setLevelForLogger(String loggerName, String levelName) {
            Logger.getLogger(loggerName).setLevel(Level.toLevel(levelName));
        }
    }
}
