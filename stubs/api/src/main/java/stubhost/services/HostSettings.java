// Part of the wiki-server stand-in: the settings of the host (port, context path, home directory,
// the plug-in's key and class loader, the outbound whitelist).
package stubhost.services;

import java.io.File;
import java.util.List;

/** Settings of the host stand-in. */
public final class HostSettings {
    private final int port;
    private final String contextPath;
    private final File homeDir;
    private final String pluginKey;
    private final ClassLoader pluginClassLoader;
    private final List<String> outboundWhitelist;

    public HostSettings(int port, String contextPath, File homeDir, String pluginKey, ClassLoader pluginClassLoader) {
        this(port, contextPath, homeDir, pluginKey, pluginClassLoader, List.of());
    }

    private HostSettings(int port, String contextPath, File homeDir, String pluginKey, ClassLoader pluginClassLoader,
                         List<String> outboundWhitelist) {
        this.port = port;
        this.contextPath = contextPath;
        this.homeDir = homeDir;
        this.pluginKey = pluginKey;
        this.pluginClassLoader = pluginClassLoader;
        this.outboundWhitelist = List.copyOf(outboundWhitelist);
    }

    /** A copy of these settings whose outbound whitelist admits the URIs that start with one of the prefixes. */
    public HostSettings withOutboundWhitelist(List<String> uriPrefixes) {
        return new HostSettings(port, contextPath, homeDir, pluginKey, pluginClassLoader, uriPrefixes);
    }

    /** "http://localhost:" + port + contextPath */
    public String getBaseUrl() {
        return "http://localhost:" + port + contextPath;
    }

    public int getPort() {
        return port;
    }

    public String getContextPath() {
        return contextPath;
    }

    public File getHomeDir() {
        return homeDir;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public ClassLoader getPluginClassLoader() {
        return pluginClassLoader;
    }

    /** URI prefixes the administrator has whitelisted for outbound requests; empty by default. */
    public List<String> getOutboundWhitelist() {
        return outboundWhitelist;
    }
}
