// Part of the wiki-server stand-in: the settings of the host (port, context path, home directory,
// the plug-in's key and class loader).
package stubhost.services;

import java.io.File;

/** Settings of the host stand-in. */
public final class HostSettings {
    private final int port;
    private final String contextPath;
    private final File homeDir;
    private final String pluginKey;
    private final ClassLoader pluginClassLoader;

    public HostSettings(int port, String contextPath, File homeDir, String pluginKey, ClassLoader pluginClassLoader) {
        this.port = port;
        this.contextPath = contextPath;
        this.homeDir = homeDir;
        this.pluginKey = pluginKey;
        this.pluginClassLoader = pluginClassLoader;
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
}
