// Stand-in for the wiki server's settings manager
// (com.atlassian.confluence.setup.settings.SettingsManager): only the members this plug-in calls.
package com.atlassian.confluence.setup.settings;

public interface SettingsManager {

    // The server-wide settings.
    Settings getGlobalSettings();
}
