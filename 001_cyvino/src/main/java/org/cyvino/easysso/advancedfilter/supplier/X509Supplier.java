/*
 * Turns the JSON text stored under the X.509 plugin setting into X509Settings through Gson, for
 * use as a cache loader. get yields a non-null object: both an empty setting and one that fails to
 * parse produce a default-constructed X509Settings. The static parser is public for direct use.
 * Unlike get, it returns null on failure, so callers of it must check.
 */
package org.cyvino.easysso.advancedfilter.supplier;

import com.atlassian.cache.Supplier;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import jakarta.annotation.Nonnull;

import org.apache.log4j.Logger;
import org.cyvino.easysso.ntlm.config.PluginSettings;
import org.cyvino.easysso.x509.X509Settings;

public class X509Supplier implements Supplier<X509Settings> {
    public static final Logger log = Logger.getLogger(X509Supplier.class);

    /**
     * Gson instances are thread-safe, so one shared instance serves every call.
     */
    private static final Gson GSON = new Gson();

    private final PluginSettings pluginSettings;

    public X509Supplier(final PluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }

    @Override
    @Nonnull
    public X509Settings get() {
        String settingsString = pluginSettings.getString("org.cyvino.easysso.x509", "");
        X509Settings x509Settings = getX509Settings(settingsString);
        // Stored settings that do not parse give the defaults
        return x509Settings == null ? new X509Settings() : x509Settings;
    }

    public static X509Settings getX509Settings(String settingsString) {
        if (settingsString == null || settingsString.isEmpty())
            return new X509Settings();

        try {
            // Gson can itself return null, for example for the JSON literal null; get turns that
            // into defaults too.
            return GSON.fromJson(settingsString, X509Settings.class);
        } catch (JsonSyntaxException e) {
            log.warn("Couldn't parse X.509Settings String: " + settingsString, e);
        } catch (JsonIOException e) {
            log.warn("Parse X.509Settings String threw ioexception: " + settingsString, e);
        } catch (Exception e) {
            log.warn("Problem with parsing X.509Settings String: " + settingsString, e);
        }

        // Null here, unlike the empty case above, lets direct callers tell a parse failure from an
        // unset setting.
        return null;
    }
}
