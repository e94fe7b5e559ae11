// Stand-in for the host's plug-in framework (com.atlassian.plugin.PluginAccessor): only the members
// this plug-in calls.
package com.atlassian.plugin;

import java.util.Collection;

public interface PluginAccessor {

    // Every plug-in the host has installed.
    Collection<Plugin> getPlugins();
}
