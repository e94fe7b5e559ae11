// Stand-in for the marketplace licence manager's API (com.atlassian.upm.api.license.PluginLicenseEventRegistry):
// only the members this plug-in calls.
package com.atlassian.upm.api.license;

public interface PluginLicenseEventRegistry {

    // Subscribes the listener's @EventListener methods to this plug-in's licence events.
    void register(Object listener);

    void unregister(Object listener);
}
