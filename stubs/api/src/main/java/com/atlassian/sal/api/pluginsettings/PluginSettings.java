// Stand-in for the wiki server's SAL API (com.atlassian.sal.api.pluginsettings.PluginSettings): a
// persistent key-value store of settings; only the members this plug-in calls (and implements).
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {

    // The value stored under key, or null.
    Object get(String key);

    // Stores value under key and returns the value it replaces, or null.
    Object put(String key, Object value);

    // Removes key and returns the value it had, or null.
    Object remove(String key);
}
