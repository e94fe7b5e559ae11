// Stand-in for the host's plug-in framework (com.atlassian.plugin.event.events.PluginEnabledEvent):
// published once a plug-in has been enabled; carries that plug-in.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public class PluginEnabledEvent {

    private final Plugin plugin;

    public PluginEnabledEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
