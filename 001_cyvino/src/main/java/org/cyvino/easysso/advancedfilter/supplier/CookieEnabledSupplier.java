/*
 * Cache supplier that reports whether cookie filtering is on, read again from plugin settings on
 * each call to get.
 */
package org.cyvino.easysso.advancedfilter.supplier;

import com.atlassian.cache.Supplier;

import jakarta.annotation.Nonnull;

import org.cyvino.easysso.ntlm.config.PluginSettings;

/**
 * Supplier that returns whether cookie filtering is enabled
 */
public class CookieEnabledSupplier implements Supplier<Boolean> {
    private final PluginSettings pluginSettings;

    public CookieEnabledSupplier(final PluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }

    @Override
    @Nonnull
    public Boolean get() {
        // Boolean.parseBoolean yields true only for "true" in any letter case, so any other stored
        // text, or null, reads as off.
        return Boolean
                .parseBoolean(pluginSettings.getString("org.cyvino.easysso.cookie.filtering.enabled", "false"));
    }
}
