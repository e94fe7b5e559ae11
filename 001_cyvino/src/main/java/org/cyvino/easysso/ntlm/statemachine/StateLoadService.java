package org.cyvino.easysso.ntlm.statemachine;

import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.cache.CachedReference;
import com.atlassian.cache.Supplier;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import jakarta.annotation.Nonnull;

import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.ntlm.config.NTLMConfigResource;

/**
 * Checks plugin settings for state information, with propagation through caches to decrease plugin settings queries.
 */
@Component
@ExportAsService(StateLoadService.class)
public class StateLoadService
{
   private static final Logger log = Logger.getLogger(StateLoadService.class);

   public static final String STATE_CACHE_KEY = "org.cyvino.easysso.state.cache";
   public static final String TIMESTAMP_CACHE_KEY = "org.cyvino.easysso.timestamp.cache";

   private final CachedReference<String> stateNameCache;
   private final CachedReference<Long> configUpdateTimestampCache;

   private final PluginSettingsFactory pluginSettingsFactory;

   private final ApplicationInfoService applicationInfoService;

   @Autowired
   public StateLoadService(
         final PluginSettingsFactory pluginSettingsFactory,
         final CacheManager cacheManager,
         final ApplicationInfoService applicationInfoService)
   {
      this.pluginSettingsFactory = pluginSettingsFactory;
      this.applicationInfoService = applicationInfoService;

      stateNameCache = cacheManager.getCachedReference(
            STATE_CACHE_KEY,
            new StateNameSupplier(),
            new CacheSettingsBuilder()
                  .expireAfterAccess(1, TimeUnit.HOURS)
                  .remote()
                  .replicateViaInvalidation()
                  .build());

      configUpdateTimestampCache = cacheManager.getCachedReference(
            TIMESTAMP_CACHE_KEY,
            new TimestampSupplier(),
            new CacheSettingsBuilder()
                  .expireAfterAccess(1, TimeUnit.HOURS)
                  .remote()
                  .replicateViaInvalidation()
                  .build());
   }

   public String getStateName()
   {
      return stateNameCache.get();
   }

   public void resetStateNameCache()
   {
      log.debug("Resetting remote state name cache...");
      stateNameCache.reset();

      //Resetting cache, so let's go ahead and grab the first value cause it'll never call us if we don't
      stateNameCache.get();
   }

   public void resetTimeStampCache()
   {
      log.debug("Resetting remote NTLM timestamp cache...");
      configUpdateTimestampCache.reset();

      //Resetting cache, so let's go ahead and grab the first value cause it'll never call us if we don't
      configUpdateTimestampCache.get();
   }

   /**
    * Check if the local state timestamp is older than the current database timestamp. Uses the cached value before
    * loading from database.
    */
   public boolean isStateNeedUpdating(String localStateName, long localTimestamp)
   {
      String remoteStateName = stateNameCache.get();
      if(!remoteStateName.equals(localStateName))
      {
         log.debug(MessageFormat.format("State needs updating because remote cached state {0} does not match local state {1}", remoteStateName, localStateName));
         return true;
      }

      long remoteTimestamp = configUpdateTimestampCache.get();

      if(remoteTimestamp > localTimestamp)
      {
         log.debug(MessageFormat.format("State needs updating because remote cached timestamp {0} is greater than local timestamp {1}", remoteTimestamp, localTimestamp));
         return true;
      }
      else
      {
         log.trace(MessageFormat.format("State does not need updating because remote cached timestamp {0} is less than local timestamp {1}", remoteTimestamp, localTimestamp));
         return false;
      }
   }

   /**
    * Backwards compatible: falls back to the old state key when no state is stored under the current key
    */
   public class StateNameSupplier implements Supplier<String>
   {
      @Nonnull
      public String get()
      {
         String stateName;
         final PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
         final Object prop = pluginSettings.get(applicationInfoService.getStateKey());
         if (prop == null)
         {
            final Object oldProp = pluginSettings.get(applicationInfoService.getOldStateKey());
            stateName = oldProp == null ? "NOTHING" : (String) oldProp;
         }
         else
         {
            stateName = (String) prop;
         }
         return stateName;
      }
   }

   /**
    * Load the stored config update timestamp. This is used to check if the local state needs updating.
    */
   private class TimestampSupplier implements Supplier<Long>
   {
      @Nonnull
      @Override
      public Long get()
      {
         log.debug("Supplying NTLM timestamp from database");
         final PluginSettings pluginSettings = new NTLMConfigResource.InnerPluginSettings(pluginSettingsFactory, applicationInfoService.getConfigKey());
         final Object prop = pluginSettings.get(".ntlmConfigTimestamp");

         if(prop != null)
         {
            try
            {
               return Long.parseLong(String.valueOf(prop));
            }
            catch(NumberFormatException ex)
            {
               log.warn("Config change timestamp value in database could not be converted to type Long. Resetting value in database.");
            }
         }

         log.debug("No NTLM timestamp exists in database. Supplier returning 0.");
         return 0L;
      }
   }
}
