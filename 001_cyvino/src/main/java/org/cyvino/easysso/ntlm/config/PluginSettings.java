/*
 * Wraps the global SAL plugin settings so each key is stored under one current prefix while older
 * prefixed keys are still read. Reads try the current prefix, then the older Jira and Confluence
 * ones; writes and removals delete both older copies so the value lives only under the current
 * prefix.
 */
package org.cyvino.easysso.ntlm.config;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import org.apache.commons.lang3.StringUtils;

public class PluginSettings implements com.atlassian.sal.api.pluginsettings.PluginSettings {

    private final com.atlassian.sal.api.pluginsettings.PluginSettings settings;
    private static final String DEFAULT_PREFIX = "org.cyvino.easysso.settings.";

    private static final String OLD_JIRA_PREFIX = "org.cyvino.jsso.jespa.";
    private static final String OLD_CONFLUENCE_PREFIX = "org.cyvino.csso.jespa.";

    public PluginSettings(final PluginSettingsFactory pluginSettingsFactory) {
        this.settings = pluginSettingsFactory.createGlobalSettings();
    }

    @Override
    public Object remove(final String key) {
        settings.remove(OLD_JIRA_PREFIX +key);
        settings.remove(OLD_CONFLUENCE_PREFIX + key);
        return settings.remove(DEFAULT_PREFIX + key);
    }

    @Override
    public Object put(final String key, final Object value) {
        // A null or blank value is treated as a removal, so empty strings are never stored; a
        // non-String value fails the cast.
        if (key != null && StringUtils.isNotBlank((String) value)) {
            settings.remove(OLD_JIRA_PREFIX +key);
            settings.remove(OLD_CONFLUENCE_PREFIX + key);
            return settings.put(DEFAULT_PREFIX + key, value);
        } else if (key != null) {
            remove(key);
        }
        return null;
    }

    @Override
    public Object get(final String key) {
        Object result = settings.get(DEFAULT_PREFIX + key);
        // An empty string counts as missing, so a blank current value falls back to the old Jira
        // key, then the Confluence key.
        if(result == null || "".equals(result)) {
            result = settings.get(OLD_JIRA_PREFIX + key);
        }
        if(result == null || "".equals(result)) {
            result = settings.get(OLD_CONFLUENCE_PREFIX + key);
        }
        return result;
    }

    public String getString(final String key, final String defaultValue) {
        return (String) get(key, defaultValue);
    }

    public Object get(final String key, final Object defaultValue) {
        final Object value = get(key);
        // Only null triggers the default; an empty string found under the last prefix is returned
        // as is.
        return value == null ? defaultValue : value;
    }
}
