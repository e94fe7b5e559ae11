// Stand-in for the wiki server's SAL API (com.atlassian.sal.api.pluginsettings.PluginSettingsFactory):
// only the members this plug-in calls.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {

    // The application-wide settings store (not tied to a space or project).
    PluginSettings createGlobalSettings();
}
