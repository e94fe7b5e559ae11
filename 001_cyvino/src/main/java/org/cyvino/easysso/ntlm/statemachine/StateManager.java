/*
 * Keeps the authentication strategy that this node runs in step with a state name stored in global
 * plugin settings and cached across the cluster by StateLoadService. Reads go through
 * getCurrentState, which compares the local strategy name and switch time with the cached remote
 * name and config timestamp, and rebuilds the strategy locally when they differ. Writes go through
 * updateState: a remote write stores the name under a cluster lock, resets both caches, then sets
 * the local strategy. FULLY_ENABLED and NEEDS_CONFIGURING are recomputed from the configuration,
 * and a failed fully enabled strategy is swapped for a lesser one chosen by the failure type.
 */
package org.cyvino.easysso.ntlm.statemachine;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.PrincipalUserComponent;
import org.cyvino.easysso.TwoFactorComponent;
import org.cyvino.easysso.license.LicenceStateManager;
import org.cyvino.easysso.ntlm.NtlmFilterComponent;
import org.cyvino.easysso.ntlm.config.NTLMConfigResource;
import org.cyvino.easysso.ntlm.config.NTLMSettings;
import org.cyvino.easysso.ntlm.config.entities.ComputerAccount;
import org.cyvino.easysso.ntlm.jespa.InitializationException;
import org.cyvino.easysso.ntlm.jespa.JespaClassLoader;
import org.cyvino.easysso.ntlm.jespa.NTLMFileManager;
import org.cyvino.easysso.ntlm.spnego.api.SPNEGOSecurityComponent;
import org.cyvino.easysso.ntlm.statemachine.strategy.ConfigureStrategy;
import org.cyvino.easysso.ntlm.statemachine.strategy.FullyEnabledStrategy;
import org.cyvino.easysso.ntlm.statemachine.strategy.JespaStrategy;
import org.cyvino.easysso.ntlm.statemachine.strategy.JespaCyviNoStrategy;
import org.cyvino.easysso.ntlm.statemachine.strategy.JespaZipStrategy;
import org.cyvino.easysso.ntlm.statemachine.strategy.NothingStrategy;
import org.cyvino.easysso.ntlm.statemachine.strategy.StateStrategy;
import org.cyvino.easysso.ntlm.statemachine.strategy.CyviNoStrategy;
import org.cyvino.easysso.ntlm.statemachine.strategy.CyviNoZipStrategy;
import org.cyvino.easysso.ntlm.statemachine.strategy.ZipStrategy;
import org.cyvino.easysso.x509.X509Component;
import org.cyvino.plugins.techtimecore.api.util.StackTraceHelper;

@Component
@ExportAsService (StateManager.class)
public class StateManager
{
   private static final Logger log = Logger.getLogger(StateManager.class);

   // Collaborators below are handed unchanged to every strategy this manager builds; the manager
   // itself only uses a few of them directly.
   private final NtlmFilterComponent ntlmFilterComponent;
   private final X509Component x509Component;
   private final PrincipalUserComponent principalUserComponent;
   private final NTLMFileManager ntlmFileManager;
   private final JespaClassLoader jespaClassLoader;

   private final PluginSettingsFactory pluginSettingsFactory;
   private final LicenceStateManager licenceStateManager;
   // Source of the cluster-cached state name and config timestamp that the local strategy is
   // checked against.
   private final StateLoadService stateLoadService;
   private final SPNEGOSecurityComponent spnegoSecurityComponent;
   private final ApplicationInfoService applicationInfoService;
   private final I18nResolver i18nResolver;
   // Provides the named cluster lock that guards writes of the state name to global plugin
   // settings.
   private final ClusterLockService clusterLockService;
   // Supplies the computer accounts counted in isFullyConfigured and is passed to the configure
   // and fully enabled strategies.
   private final NTLMSettings ntlmSettingsComponent;
   private final TwoFactorComponent twoFactorComponent;

   // Groups the writes of localState and localTimestamp in updateStateLocally; the volatile fields
   // are read without taking it.
   private final Object lock = new Object();

   // Null until the first load; checkRemotelyCachedState treats null as a reason to load from the
   // cached state name.
   private volatile StateStrategy localState;
   // Wall-clock time of the last local switch, compared with the stored config timestamp. Example:
   // a switch at 1000 and a config save at 1500 gives 1500 > 1000, so the next read rebuilds the
   // strategy.
   private volatile long localTimestamp = 0L;

   // Passed to the configure and fully enabled strategies only.
   private final StackTraceHelper stackTraceHelper;

   /**
    * Matches versioned Jespa Jakarta jar file names
    */
   Pattern jespaJakartaFilePattern = Pattern.compile("jespa-jakarta-\\d+.\\d+.\\d+.jar", Pattern.CASE_INSENSITIVE);


   @Autowired
   public StateManager(
         PluginSettingsFactory pluginSettingsFactory,
         LicenceStateManager licenceStateManager,
         NtlmFilterComponent ntlmFilterComponent,
         X509Component x509Component,
         PrincipalUserComponent principalUserComponent,
         NTLMFileManager ntlmFileManager,
         I18nResolver i18nResolver,
         CacheManager cacheManager,
         SPNEGOSecurityComponent spnegoSecurityComponent,
         ApplicationInfoService applicationInfoService,
         StateLoadService stateLoadService,
         ClusterLockService clusterLockService,
         NTLMSettings ntlmSettingsComponent,
         TwoFactorComponent twoFactorComponent,
         StackTraceHelper stackTraceHelper) throws IOException
   {
      this.pluginSettingsFactory = pluginSettingsFactory;
      this.licenceStateManager = licenceStateManager;
      this.ntlmFilterComponent = ntlmFilterComponent;
      this.x509Component = x509Component;
      this.principalUserComponent = principalUserComponent;
      this.ntlmFileManager = ntlmFileManager;
      this.i18nResolver = i18nResolver;
      this.spnegoSecurityComponent = spnegoSecurityComponent;
      this.applicationInfoService = applicationInfoService;
      this.stateLoadService = stateLoadService;
      this.clusterLockService = clusterLockService;
      this.ntlmSettingsComponent = ntlmSettingsComponent;
      this.twoFactorComponent = twoFactorComponent;
      this.stackTraceHelper = stackTraceHelper;

      // The class loader gets a reference back to this manager and shares the file manager and
      // cache manager, and every strategy receives this same loader.
      this.jespaClassLoader = new JespaClassLoader(this, ntlmFileManager, cacheManager);
   }

   // Loads the stored state on this node without writing anything back to plugin settings.
   public void init()
   {
      //Set internal strategy system without updating remote state
      getCurrentStateChecked();
      // Loads the cached name again with updateRemotely false, so FULLY_ENABLED or
      // NEEDS_CONFIGURING is recomputed here even if the check above already loaded a strategy.
      loadState(stateLoadService.getStateName(), false);
   }

   // Convenience overload that maps the enum to its stored key and loads by name.
   public void loadState(StateStrategy.Type stateType, boolean updateRemotely)
   {
      loadState(stateType.getKey(), updateRemotely);
   }

   // Builds a new strategy for the given stored name and installs it either on this node only or,
   // with updateRemotely true, in plugin settings for the cluster too.
   public void loadState(String stateName, boolean updateRemotely)
   {
      if (log.isDebugEnabled())
      {
         log.debug("Attempting to load state: " + stateName);
      }

      //If a null state is returned, we should assume that the plugin settings is in a bad state. StateManager should be set to nothing
      if (stateName == null)
      {
         log.debug("StateNameCache was null, setting state to NothingStrategy. This isn't expected to happen outside of unit testing.");
         updateState(
               new NothingStrategy(
                     this,
                     jespaClassLoader,
                     ntlmFilterComponent,
                     licenceStateManager,
                     principalUserComponent,
                     ntlmFileManager,
                     i18nResolver,
                     x509Component,
                     applicationInfoService,
                     twoFactorComponent),
               updateRemotely);
         return;
      }

      // The stored name is converted to an enum so each case builds a fresh strategy instance; no
      // strategy object is reused between loads.
      StateStrategy.Type stateType = StateStrategy.Type.getStateType(stateName);
      switch (stateType)
      {
         // Each plain case below builds its strategy with the same ten arguments and installs it
         // as is, without checking configuration.
         case NOTHING:
            updateState(
                  new NothingStrategy(
                        this,
                        jespaClassLoader,
                        ntlmFilterComponent,
                        licenceStateManager,
                        principalUserComponent,
                        ntlmFileManager,
                        i18nResolver,
                        x509Component,
                        applicationInfoService,
                        twoFactorComponent),
                  updateRemotely);
            break;

         case ZIP:
            updateState(
                  new ZipStrategy(
                        this,
                        jespaClassLoader,
                        ntlmFilterComponent,
                        licenceStateManager,
                        principalUserComponent,
                        ntlmFileManager,
                        i18nResolver,
                        x509Component,
                        applicationInfoService,
                        twoFactorComponent),
                  updateRemotely);
            break;

         case CYVINO:
            updateState(
                  new CyviNoStrategy(
                        this,
                        jespaClassLoader,
                        ntlmFilterComponent,
                        licenceStateManager,
                        principalUserComponent,
                        ntlmFileManager,
                        i18nResolver,
                        x509Component,
                        applicationInfoService,
                        twoFactorComponent),
                  updateRemotely);
            break;

         case CYVINO_ZIP:
            updateState(
                  new CyviNoZipStrategy(
                        this,
                        jespaClassLoader,
                        ntlmFilterComponent,
                        licenceStateManager,
                        principalUserComponent,
                        ntlmFileManager,
                        i18nResolver,
                        x509Component,
                        applicationInfoService,
                        twoFactorComponent),
                  updateRemotely);
            break;

         case JESPA_ZIP:
            updateState(
                  new JespaZipStrategy(
                        this,
                        jespaClassLoader,
                        ntlmFilterComponent,
                        licenceStateManager,
                        principalUserComponent,
                        ntlmFileManager,
                        i18nResolver,
                        x509Component,
                        applicationInfoService,
                        twoFactorComponent),
                  updateRemotely);
            break;

         case JESPA:
            updateState(
                  new JespaStrategy(
                        this,
                        jespaClassLoader,
                        ntlmFilterComponent,
                        licenceStateManager,
                        principalUserComponent,
                        ntlmFileManager,
                        i18nResolver,
                        x509Component,
                        applicationInfoService,
                        twoFactorComponent),
                  updateRemotely);
            break;

         case JESPA_CYVINO:
            updateState(
                  new JespaCyviNoStrategy(
                        this,
                        jespaClassLoader,
                        ntlmFilterComponent,
                        licenceStateManager,
                        principalUserComponent,
                        ntlmFileManager,
                        i18nResolver,
                        x509Component,
                        applicationInfoService,
                        twoFactorComponent),
                  updateRemotely);
            break;

         // The stored name alone is not trusted here; the state is recomputed from the domain and
         // computer accounts, so loading FULLY_ENABLED can end in the configure strategy or in a
         // degraded one.
         case FULLY_ENABLED:
            //Check if the configuration has for some reason lost the domain or a computer account, and set to configure if so
            checkIfFullyConfiguredAndUpdateState(updateRemotely);
            break;

         case NEEDS_CONFIGURING:
            //Check if the configuration has been completed, and set to full / fully enabled if so
            checkIfFullyConfiguredAndUpdateState(updateRemotely);
            break;

         // Any type not handled above falls back to the nothing strategy and is logged as an
         // error.
         default:
            log.error("CyviNo EasySSO Plugin in invalid state: " + stateName);
            updateState(
                  new NothingStrategy(
                        this,
                        jespaClassLoader,
                        ntlmFilterComponent,
                        licenceStateManager,
                        principalUserComponent,
                        ntlmFileManager,
                        i18nResolver,
                        x509Component,
                        applicationInfoService,
                        twoFactorComponent),
                  updateRemotely);
            break;
      }
   }

   /**
    * Reset the config update timestamp cache so that the newest update timestamp is loaded.
    */
   public void resetTimestampCache()
   {
      // Delegates to StateLoadService, which resets the cached timestamp and reads it again right
      // away.
      stateLoadService.resetTimeStampCache();
   }

   // Public switches always write through to plugin settings and the cluster caches.
   public void updateState(StateStrategy newStrategy)
   {
      updateState(newStrategy, true);
   }

   // Chooses between a cluster-wide write (which also sets the local state on success) and a
   // local-only switch.
   private void updateState(StateStrategy newStrategy, boolean updateRemotely)
   {
      if (updateRemotely)
      {
         updateStateRemotely(newStrategy);
      }
      else
      {
         updateStateLocally(newStrategy);
      }
   }

   // Stores the strategy and stamps the switch time, so a config timestamp saved after this moment
   // makes isStateNeedUpdating report true.
   private void updateStateLocally(StateStrategy newStrategy)
   {
      synchronized (lock)
      {
         String stateName = newStrategy.getStateType().getKey();
         localState = newStrategy;
         // Using the time of the switch, not the config time, means any config save older than
         // this switch is treated as already applied.
         localTimestamp = System.currentTimeMillis();

         if (log.isDebugEnabled())
         {
            log.debug("NTLM State updated to: " + stateName);
         }
      }
   }

   private void updateStateRemotely(StateStrategy newStrategy)
   {
      // Every node asks for the same lock name, built from this class name, so only one node at a
      // time writes the state.
      ClusterLock lock = clusterLockService.getLockForName(getClass().getName() + ".updateStateLock");
      // tryLock does not wait; if another node holds the lock, this call changes neither the
      // stored state nor the local state.
      if (lock.tryLock())
      {
         try
         {
            // Writes the new key, then resets both caches so every node's next isStateNeedUpdating
            // sees the new name and the latest timestamp.
            log.debug(MessageFormat.format("Updating state in database and resetting remote state and timestamp caches {0}", newStrategy.getStateType().getKey()));
            //Does propagate state changes remotely
            pluginSettingsFactory.createGlobalSettings().put(applicationInfoService.getStateKey(), newStrategy.getStateType().getKey());

            // Each reset reads the value back at once, so the name cache holds the key just
            // written.
            stateLoadService.resetStateNameCache();
            stateLoadService.resetTimeStampCache();
         }
         finally
         {
            // The lock is released even if the settings write or a cache reset throws; in that
            // case the local update below is skipped.
            lock.unlock();
         }

         //This state is done updating remotely, so now update locally so that we save a call to database.
         updateStateLocally(newStrategy);
      }
      else
      {
         log.info("Could not get ClusterLock on NTLM state update. State will not be updated remotely");
      }
   }

   // Refreshes from the cached remote state before returning, so callers always get the strategy
   // matching the latest stored name and config timestamp.
   @Nonnull
   public StateStrategy getCurrentState()
   {
      checkRemotelyCachedState();
      return localState;
   }

   /**
    * Check if the remotely loaded state is consistent with the locally defined state. Switching between FULLY_ENABLED and
    * NEEDS_CONFIGURING doesn't properly update between nodes without this.
    */
   public void updateToConfigureOrFull()
   {
      // Requires localState to be set; the remote name is compared first so a stale stored value
      // is corrected cluster-wide before a stale local one is corrected here only.
      String localStateName = localState.getStateType().getKey();
      String remoteStateName = stateLoadService.getStateName();

      // Example: configured, stored NEEDS_CONFIGURING gives a remote switch to full; configured,
      // stored FULLY_ENABLED but local NEEDS_CONFIGURING gives a local switch; names that are
      // neither of these two leave the state unchanged.
      if(isFullyConfigured())
      {
         if(remoteStateName.equals(StateStrategy.Type.NEEDS_CONFIGURING.getKey()))
         {
            //Remote state needs configuring, but we are fully configured. Update remote.
            updateStateToFull(true);
         }
         else if(localStateName.equals(StateStrategy.Type.NEEDS_CONFIGURING.getKey()))
         {
            //Local state needs configuring, but we are fully configured. Update local only.
            updateStateToFull(false);
         }
      }
      else
      {
         //Remotely loaded state is full, but we need to configure. Update remote.
         if(remoteStateName.equals(StateStrategy.Type.FULLY_ENABLED.getKey()))
         {
            // Not configured while the stored state is FULLY_ENABLED, so the configure state is
            // written for all nodes.
            updateStateToConfigure(true);
         }
         else if(localStateName.equals(StateStrategy.Type.FULLY_ENABLED.getKey()))
         {
            //Local state is Full, but we need to configure. Update local only.
            updateStateToConfigure(false);
         }
      }
   }

   // Used when the target is FULLY_ENABLED or NEEDS_CONFIGURING, so the final state depends on
   // configuration, not on which of the two was asked for.
   public void checkIfFullyConfiguredAndUpdateState(boolean updateRemotely)
   {
      if(isFullyConfigured())
      {
         updateStateToFull(updateRemotely);
      }
      else
      {
         //Not fully configured, so switch to configure
         updateStateToConfigure(updateRemotely);
      }
   }

   /**
    * Switch to the configure strategy.
    */
   public void updateStateToConfigure(boolean updateRemotely)
   {
      // The configure strategy takes plugin settings, NTLM settings and the stack trace helper on
      // top of the usual arguments.
      updateState(new ConfigureStrategy(this, jespaClassLoader, ntlmFilterComponent,
            x509Component, licenceStateManager, principalUserComponent, ntlmFileManager, i18nResolver,
            applicationInfoService, pluginSettingsFactory, ntlmSettingsComponent, twoFactorComponent, stackTraceHelper), updateRemotely);
   }

   /**
    * Switch to the fully enabled strategy, degrading the state if it cannot be initialized.
    */
   public void updateStateToFull(boolean updateRemotely)
   {
      // If building the fully enabled strategy fails with InitializationException, no full state
      // is stored or installed; a degraded state is chosen instead with the same updateRemotely
      // flag.
      try
      {
         updateState(new FullyEnabledStrategy(this, jespaClassLoader, ntlmFilterComponent, x509Component,
               licenceStateManager, principalUserComponent, ntlmFileManager, i18nResolver,
               spnegoSecurityComponent, applicationInfoService, ntlmSettingsComponent, pluginSettingsFactory,
               twoFactorComponent, stackTraceHelper), updateRemotely);
      }
      catch (InitializationException e)
      {
         handleInitializationException(e, updateRemotely);
      }
   }

   /**
    * Fully configured when a domain is set and there is a computer account for every node
    */
   public boolean isFullyConfigured()
   {
      // Example: with three nodes and two computer accounts the count check fails and the method
      // returns false even when a domain is set.
      ComputerAccount[] computerAccounts = ntlmSettingsComponent.getAllComputerAccounts();

      PluginSettings pluginSettings = new NTLMConfigResource.InnerPluginSettings(pluginSettingsFactory, applicationInfoService.getConfigKey());
      // The domain is read through the NTLM config settings wrapper; both a missing value and an
      // empty string count as not configured.
      Object domain = pluginSettings.get(".JESPABINDSTR");

      return (domain != null && !domain.equals("") && applicationInfoService.getNumberNodes() <= computerAccounts.length);
   }

   /**
    * Degrade the state according to the type of the initialization failure, remotely only when
    * the failed update was remote.
    *
    * @param e
    */
   private void handleInitializationException(InitializationException e, boolean updateRemotely)
   {
      // A local-only degrade leaves the stored name unchanged, so checkRemotelyCachedState later
      // sees the mismatch and writes the degraded name to the cluster.
      log.debug("Degrading state based on StrategyLoadException", e);
      // Mapping: NO_LICENCE gives the CyviNo zip strategy, NO_ZIP gives the CyviNo strategy,
      // NO_ACCOUNT and NO_FILTER_CONFIG go back to configure, and any other type gives the Jespa
      // CyviNo strategy.
      switch (e.getType())
      {
         case NO_LICENCE:
            updateState(
                  new CyviNoZipStrategy(
                        this,
                        jespaClassLoader,
                        ntlmFilterComponent,
                        licenceStateManager,
                        principalUserComponent,
                        ntlmFileManager,
                        i18nResolver,
                        x509Component,
                        applicationInfoService,
                        twoFactorComponent), updateRemotely);
            break;
         case NO_ZIP:
            updateState(
                  new CyviNoStrategy(
                        this,
                        jespaClassLoader,
                        ntlmFilterComponent,
                        licenceStateManager,
                        principalUserComponent,
                        ntlmFileManager,
                        i18nResolver,
                        x509Component,
                        applicationInfoService,
                        twoFactorComponent), updateRemotely);
            break;
         case NO_ACCOUNT:
            updateStateToConfigure(updateRemotely);
            break;
         case NO_FILTER_CONFIG:
            updateStateToConfigure(updateRemotely);
            break;
         default:
            //Any other failure falls back to the Jespa CyviNo strategy
            updateState(
                  new JespaCyviNoStrategy(
                        this,
                        jespaClassLoader,
                        ntlmFilterComponent,
                        licenceStateManager,
                        principalUserComponent,
                        ntlmFileManager,
                        i18nResolver,
                        x509Component,
                        applicationInfoService,
                        twoFactorComponent), updateRemotely);
            break;
      }
   }

   /**
    * Check to ensure that the current strategy configured by the strategy manager is still valid.
    *
    * @return - returns the current strategy in use.
    */
   public StateStrategy getCurrentStateChecked()
   {
      // Each getCurrentState call re-runs the remote check, so every check and the returned
      // strategy use whatever is current at that moment rather than one captured reference.
      getCurrentState().checkCyviNoLicence();
      getCurrentState().checkLibrary();
      getCurrentState().checkJespaLicence();

      return getCurrentState();
   }

   // Brings the local strategy up to date from the cached state before handing the connection test
   // to the Jespa class loader.
   public boolean testConnection(String domain, String accountName, String password, String additionalParameters) throws Exception
   {
      checkRemotelyCachedState();
      return jespaClassLoader.testConnection(domain, accountName, password, additionalParameters);
   }

   /**
    * Attempt to load cached state, without affecting database.
    */
   private void checkRemotelyCachedState()
   {
      // The null check comes first so a manager with no strategy yet loads from the cached name
      // instead of dereferencing null.
      if(localState == null || stateLoadService.isStateNeedUpdating(localState.getStateType().getKey(), localTimestamp))
      {
         // Loads locally only, because the cached name already reflects what is stored; nothing is
         // written unless the result differs below.
         String targetState = stateLoadService.getStateName();
         loadState(targetState, false);

         //If state failed to load from remotely cached state name, we're in an unexpected situation.
         if(localState != null && !localState.getStateType().getKey().equals(targetState))
         {
            if(log.isDebugEnabled())
            {
               log.debug("Tried to load state: " + targetState + " but ended up with state: " + localState + " updating cache");
            }

            // Example: the stored name is FULLY_ENABLED but a computer account is missing, so the
            // load ends in the configure strategy; writing that name back makes the cached name
            // match, otherwise every read would find a mismatch and rebuild again.
            updateStateRemotely(localState);
         }
      }
   }

   public boolean isJespaJakartaPresent()
   {
      // Looks in the NTLM directory first for a fixed file name, then for versioned jar names.
      String location = ntlmFileManager.getNtlmPath() + File.separatorChar;

      File jespaJakartaFile = new File(location + "ioplex-jakarta-jespa.jar");
      if (jespaJakartaFile.exists())
      {
         return true;
      }

      Path locationPath = Paths.get(location);
      List<Path> result;
      // Depth 1 limits the search to the directory itself and its direct entries; matcher.find
      // accepts the pattern anywhere in a name, so a name such as jespa-jakarta-2.1.0.jar is
      // found.
      try (Stream<Path> pathStream = Files.find(locationPath, 1,
            (Path p, BasicFileAttributes basicFileAttributes) -> {
               String fileName = p.getFileName().toString();
               Matcher matcher = jespaJakartaFilePattern.matcher(fileName);
               return matcher.find();
            }))
      {
         result = pathStream.collect(Collectors.toList());

      }
      catch (IOException e)
      {
         // A missing or unreadable directory ends here and is reported as no library present.
         log.error("Failed trying to check if jespa jakarta version is present");
         return false;
      }

      // Any matching entry is enough; the list is only checked for emptiness.
      if (result.isEmpty())
      {
         log.info("No Jespa Jakarta library found");
         return false;
      }

      return true;
   }

}
