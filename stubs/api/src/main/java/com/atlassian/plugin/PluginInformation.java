// Stand-in for the host's plug-in framework (com.atlassian.plugin.PluginInformation): the
// <plugin-info> of a plug-in's descriptor, i.e. its version and its <param> entries; only the
// members this plug-in calls.
package com.atlassian.plugin;

import java.util.Map;

public class PluginInformation {

    private final String version;
    private final Map<String, String> parameters;

    public PluginInformation(String version, Map<String, String> parameters) {
        this.version = version;
        this.parameters = Map.copyOf(parameters);
    }

    public String getVersion() {
        return version;
    }

    // The <param name="...">value</param> entries of <plugin-info>, by name (read only).
    public Map<String, String> getParameters() {
        return parameters;
    }
}
