/*
 * Keeps the advanced filter settings in plugin settings and serves reads through four cached
 * references, each filled by a supplier that reads the same PluginSettings instance. Each setter
 * writes its key and then resets the matching reference, so the next get reloads through its
 * supplier. The cookie and REST collector flags are set together only through
 * parseAndStoreAdvancedFilterData, while custom-auth rules and X.509 settings have their own
 * raw-string setters. getFilterData combines cached flags with raw strings read directly from
 * plugin settings, bypassing the cache.
 */
package org.cyvino.easysso.advancedfilter;

import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.cache.CachedReference;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.advancedfilter.supplier.CookieEnabledSupplier;
import org.cyvino.easysso.advancedfilter.supplier.CustomAuthSupplier;
import org.cyvino.easysso.advancedfilter.supplier.FilterRestCollectorSupplier;
import org.cyvino.easysso.advancedfilter.supplier.X509Supplier;
import org.cyvino.easysso.customauth.CustomAuthRule;
import org.cyvino.easysso.customauth.CustomAuthSettings;
import org.cyvino.easysso.ntlm.config.PluginSettings;
import org.cyvino.easysso.x509.X509Settings;

@Component
public class AdvancedFilterStorageComponent {

    private final Logger log = Logger.getLogger(AdvancedFilterStorageComponent.class);

    /**
     * Each key serves both as the plugin-settings key and as the name of its cached reference.
     */
    public static final String COOKIE_ENABLED_KEY = "org.cyvino.easysso.cookie.filtering.enabled";
    public static final String FILTER_REST_COLLECTOR_KEY = "org.cyvino.filter.rest.collector";
    public static final String CUSTOM_AUTH_FILTER_KEY = "org.cyvino.easysso.header.filtering";
    public static final String X509_KEY = "org.cyvino.easysso.x509";

    private final PluginSettings pluginSettings;
    private CachedReference<CustomAuthSettings> customAuthSettingsCache;
    private CachedReference<X509Settings> x509SettingsCache;
    private CachedReference<Boolean> cookieEnabledCache;
    private CachedReference<Boolean> allowRestCollectorCache;


    @Autowired
    public AdvancedFilterStorageComponent(PluginSettingsFactory pluginSettingsFactory, CacheManager cacheManager) {
        // One PluginSettings instance is shared by this class and all four suppliers.
        pluginSettings = new PluginSettings(pluginSettingsFactory);
        // Entries expire after an hour without access and are replicated by invalidation, so a
        // reset() on one node makes the other nodes reload on their next get.
        x509SettingsCache = cacheManager.getCachedReference(X509_KEY, new X509Supplier(pluginSettings),
                new CacheSettingsBuilder().expireAfterAccess(1, TimeUnit.HOURS).remote().replicateViaInvalidation().build());
        customAuthSettingsCache = cacheManager.getCachedReference(CUSTOM_AUTH_FILTER_KEY, new CustomAuthSupplier(pluginSettings),
                new CacheSettingsBuilder().expireAfterAccess(1, TimeUnit.HOURS).remote().replicateViaInvalidation().build());
        allowRestCollectorCache = cacheManager.getCachedReference(FILTER_REST_COLLECTOR_KEY, new FilterRestCollectorSupplier(pluginSettings),
                new CacheSettingsBuilder().expireAfterAccess(1, TimeUnit.HOURS).remote().replicateViaInvalidation().build());
        cookieEnabledCache = cacheManager.getCachedReference(COOKIE_ENABLED_KEY, new CookieEnabledSupplier(pluginSettings),
                new CacheSettingsBuilder().expireAfterAccess(1, TimeUnit.HOURS).remote().replicateViaInvalidation().build());
    }

    public boolean isCookieFilteringEnabled() {
        return cookieEnabledCache.get();
    }

    public void setCookieFilteringEnabled(boolean enabled) {
        // Stored as the text "true" or "false"; the reset comes after the put so the reload sees
        // the new value.
        pluginSettings.put(COOKIE_ENABLED_KEY, String.valueOf(enabled));
        cookieEnabledCache.reset();
    }

    public boolean isAllowRestCollector() {
        return allowRestCollectorCache.get();
    }

    /**
     * Private, and only parseAndStoreAdvancedFilterData calls it.
     */
    private void setAllowRestCollector(boolean enabled) {
        pluginSettings.put(FILTER_REST_COLLECTOR_KEY, String.valueOf(enabled));
        allowRestCollectorCache.reset();
    }

    /**
     * Null data is ignored; both fields are required. Example:
     * {"cookieEnabled":true,"allowRestCollector":false} stores "true" and then "false". Both
     * values are read before either write, so a missing field throws before anything is stored.
     */
    public void parseAndStoreAdvancedFilterData(String data) throws JsonSyntaxException {
        if (data != null) {
            JsonParser jsonParser = new JsonParser();
            JsonElement jsonElement = jsonParser.parse(data);
            boolean cookieEnabled = jsonElement.getAsJsonObject().get("cookieEnabled").getAsBoolean();
            boolean allowRestCollector = jsonElement.getAsJsonObject().get("allowRestCollector").getAsBoolean();
            setCookieFilteringEnabled(cookieEnabled);
            setAllowRestCollector(allowRestCollector);
        }
    }

    private String getCustomAuthDatabaseString() {
        // An empty string comes back when no rules have been stored.
        return pluginSettings.getString(CUSTOM_AUTH_FILTER_KEY, "");
    }

    public void setCustomAuth(String customAuthRules) throws IOException {
        // Stores the raw rule text; the reset makes the supplier parse it again on the next get.
        pluginSettings.put(CUSTOM_AUTH_FILTER_KEY, customAuthRules);
        customAuthSettingsCache.reset();
    }

    public List<CustomAuthRule> getParsedCustomAuth() {
        // Each of these three readers goes through the cached CustomAuthSettings rather than
        // parsing the stored text again.
        return this.customAuthSettingsCache.get().getParsedCustomAuth();
    }

    public boolean hasDisableNTLMRules() {
        return this.customAuthSettingsCache.get().isHasDisableNTLMRules();
    }

    public boolean hasGetUsernameRules() {
        return this.customAuthSettingsCache.get().isHasGetUsernameRules();
    }

    /**
     * Flags come from the caches, while both strings are read raw from plugin settings, so they
     * reflect writes at once.
     */
    public AdvancedFilterData getFilterData() {
        AdvancedFilterData data = new AdvancedFilterData();
        data.setAllowRestCollector(isAllowRestCollector());
        data.setCookieEnabled(isCookieFilteringEnabled());
        data.setCustomAuth(getCustomAuthDatabaseString());
        data.setX509Settings(getX509DatabaseString());
        return data;
    }

    private String getX509DatabaseString() {
        return pluginSettings.getString(X509_KEY, "");
    }

    public void setX509SettingsString(final String x509SettingsString) {
        // Raw text is stored and the cache reset, so getX509Settings returns the newly parsed
        // object on its next call.
        pluginSettings.put(X509_KEY, x509SettingsString);
        x509SettingsCache.reset();
    }

    public X509Settings getX509Settings() {
        return this.x509SettingsCache.get();
    }

}
