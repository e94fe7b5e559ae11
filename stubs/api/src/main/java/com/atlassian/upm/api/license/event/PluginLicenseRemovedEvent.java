// Stand-in for the marketplace licence manager's API (com.atlassian.upm.api.license.event.PluginLicenseRemovedEvent):
// published when the licence of a plug-in is removed; carries that plug-in's key.
package com.atlassian.upm.api.license.event;

public class PluginLicenseRemovedEvent {

    private final String pluginKey;

    public PluginLicenseRemovedEvent(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    public String getPluginKey() {
        return pluginKey;
    }
}
