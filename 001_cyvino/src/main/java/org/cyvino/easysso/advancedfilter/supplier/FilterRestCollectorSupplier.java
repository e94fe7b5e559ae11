/*
 * Cache supplier that reports whether REST collector filtering is on, read again from plugin
 * settings on each call to get.
 */
package org.cyvino.easysso.advancedfilter.supplier;

import com.atlassian.cache.Supplier;

import jakarta.annotation.Nonnull;

import org.cyvino.easysso.ntlm.config.PluginSettings;

/**
 * Supplier that returns whether REST collector filtering is enabled
 */
public class FilterRestCollectorSupplier implements Supplier<Boolean> {
    private final PluginSettings pluginSettings;

    public FilterRestCollectorSupplier(final PluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }

    @Override
    @Nonnull
    public Boolean get() {
        // Only "true" in any letter case turns this on; other stored text, or null, gives false
        // through Boolean.parseBoolean.
        return Boolean
                .parseBoolean(pluginSettings.getString("org.cyvino.filter.rest.collector", "false"));
    }
}
