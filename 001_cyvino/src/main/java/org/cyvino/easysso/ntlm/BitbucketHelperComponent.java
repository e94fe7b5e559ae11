/*
 * Decides whether Bitbucket should prefer HTTPS, and builds the text that tells admins why it
 * cannot. Plugin settings and state are read into an immutable CacheData kept in a cluster cached
 * reference. That snapshot is rebuilt on the first get after five minutes or after
 * invalidateCache, and preferHttps and preferHttpsAllowed read only from it. getDisabledReasons
 * checks the live state and HTTP SCM flag on every call instead, so it can disagree with the
 * cached allowance until the cache is rebuilt.
 */
package org.cyvino.easysso.ntlm;

import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.cache.CachedReference;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.ntlm.config.NTLMConfigResource;
import org.cyvino.easysso.ntlm.statemachine.StateManager;
import org.cyvino.easysso.ntlm.statemachine.strategy.StateStrategy;

@Component
public class BitbucketHelperComponent {
    private static final Pattern scmExcludesPattern = Pattern.compile("^excludes=(/scm/\\*|(.+,|,)/scm/\\*)(,|$)", Pattern.MULTILINE);
    private final ApplicationInfoService applicationInfoService;
    private final I18nResolver i18nResolver;
    private final StateManager stateManager;
    private final CachedReference<CacheData> cache;

    @Autowired
    public BitbucketHelperComponent(I18nResolver i18nResolver, PluginSettingsFactory pluginSettingsFactory, ApplicationInfoService applicationInfoService, StateManager stateManager, CacheManager cacheManager) {
        this.i18nResolver = i18nResolver;
        this.applicationInfoService = applicationInfoService;
        this.stateManager = stateManager;
        // The supplier runs only when the reference is empty; replicating via invalidation means a
        // reset on one node clears the value on the others, and expireAfterWrite limits how stale
        // the snapshot can get.
        this.cache = cacheManager.getCachedReference("bitbucket-prefer-https", () -> {
            return new CacheData(pluginSettingsFactory, applicationInfoService, stateManager);
        }, (new CacheSettingsBuilder()).remote().replicateViaInvalidation().expireAfterWrite(5L, TimeUnit.MINUTES).build());
    }

    public boolean preferHttps() {
        // Both the stored admin choice and the computed allowance must hold, so a true setting is
        // ignored while the state, SCM or exclusion checks fail.
        return this.cache.get().isPreferHttpsSetting() && this.preferHttpsAllowed();
    }

    public boolean preferHttpsAllowed() {
        return this.cache.get().isPreferHttpsAllowed();
    }

    public String getDisabledReasons() {
        String additionalParameters = this.cache.get().getAdditionalParameters();
        StringBuilder reasons = new StringBuilder();
        boolean fullyEnabled = this.stateManager.getCurrentState().getStateType().getKey().equals("FULLY_ENABLED");
        // An empty parameter string skips the regex entirely, since it cannot contain an excludes
        // line.
        boolean excluded = !additionalParameters.isEmpty() && isScmExcluded(additionalParameters);
        if (!fullyEnabled) {
            reasons.append(this.i18nResolver.getText("easysso.admin.bitbucketPreferHttps.disabled.reason.configure"));
        }

        if (excluded) {
            // Reasons are joined with ", " only after an earlier reason was appended; e.g. not
            // fully enabled plus HTTP SCM disabled gives "configure text, httpscmdisabled text",
            // and nothing blocking gives an empty string.
            if (!fullyEnabled) {
                reasons.append(", ");
            }

            reasons.append(this.i18nResolver.getText("easysso.admin.bitbucketPreferHttps.disabled.reason.excluded"));
        }

        if (!this.applicationInfoService.bitbucketHttpScmEnabled()) {
            if (!fullyEnabled || excluded) {
                reasons.append(", ");
            }

            reasons.append(this.i18nResolver.getText("easysso.admin.bitbucketPreferHttps.disabled.reason.httpscmdisabled"));
        }

        return reasons.toString();
    }

    private static boolean isScmExcluded(String additionalParameters) {
        return scmExcludesPattern.matcher(additionalParameters).find();
    }

    public void invalidateCache() {
        this.cache.reset();
    }

    public static final class CacheData {
        private final boolean preferHttpsSetting;
        private final String additionalParameters;
        private final boolean preferHttpsAllowed;

        public CacheData(PluginSettingsFactory pluginSettingsFactory, ApplicationInfoService applicationInfoService, StateManager stateManager) {
            PluginSettings settings = new NTLMConfigResource.InnerPluginSettings(pluginSettingsFactory, applicationInfoService.getConfigKey());
            Object additionalParameters = settings.get(".additionalParameters");
            // A missing or non-string value falls back to the empty string, so later isEmpty and
            // regex checks never see null.
            if (additionalParameters instanceof String) {
                this.additionalParameters = (String)additionalParameters;
            } else {
                this.additionalParameters = "";
            }

            // String.valueOf turns a missing value into "null", which parseBoolean reads as false;
            // only a case-insensitive "true" enables the setting.
            this.preferHttpsSetting = Boolean.parseBoolean(String.valueOf(settings.get(".bitbucketPreferHttps")));
            // All three conditions are fixed at snapshot time, so a state change is only reflected
            // after expiry or invalidateCache.
            this.preferHttpsAllowed = stateManager.getCurrentState().getStateType().equals(StateStrategy.Type.FULLY_ENABLED) && applicationInfoService.bitbucketHttpScmEnabled() && !BitbucketHelperComponent.isScmExcluded(this.additionalParameters);
        }

        public boolean isPreferHttpsSetting() {
            return this.preferHttpsSetting;
        }

        public String getAdditionalParameters() {
            return this.additionalParameters;
        }

        public boolean isPreferHttpsAllowed() {
            return this.preferHttpsAllowed;
        }
    }
}
