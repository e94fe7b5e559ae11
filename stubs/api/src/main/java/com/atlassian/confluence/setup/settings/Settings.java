// Stand-in for the wiki server's global settings (com.atlassian.confluence.setup.settings.Settings),
// the answer of SettingsManager.getGlobalSettings: only the members this plug-in calls.
package com.atlassian.confluence.setup.settings;

public interface Settings {

    // The server's base URL.
    String getBaseUrl();
}
