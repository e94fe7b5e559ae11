// Stand-in for the host's plug-in framework (com.atlassian.plugin.Plugin): an installed plug-in;
// only the members this plug-in calls.
package com.atlassian.plugin;

public interface Plugin {

    // The plug-in's key, from its descriptor.
    String getKey();

    PluginInformation getPluginInformation();
}
