package org.cyvino.easysso.ntlm.config;

public class ConfigResourceHelper {

    /**
     * Insert key into settings if both key and value are not null.
     */
    public static void  putInSettings(final com.atlassian.sal.api.pluginsettings.PluginSettings pluginSettings, final String key, final String value) {
        if (key != null && value != null) {
            pluginSettings.put(key, value);
        }
    }
}
