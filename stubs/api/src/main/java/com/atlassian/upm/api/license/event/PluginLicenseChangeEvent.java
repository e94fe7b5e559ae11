// Stand-in for the marketplace licence manager's API (com.atlassian.upm.api.license.event.PluginLicenseChangeEvent):
// published when the licence of a plug-in is added or changed; carries that plug-in's key.
package com.atlassian.upm.api.license.event;

public class PluginLicenseChangeEvent {

    private final String pluginKey;

    public PluginLicenseChangeEvent(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    public String getPluginKey() {
        return pluginKey;
    }
}
