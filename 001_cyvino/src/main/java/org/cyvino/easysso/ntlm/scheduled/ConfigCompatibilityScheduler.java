/*
 * When the plugin is fully started, this moves a legacy single-account NTLM setup into the
 * computer-account store, but only while that store is still empty. The PluginStartupFactory base
 * calls onLifecycleReady after all three startup signals have arrived. It reads the old keys
 * through NTLMConfigResource.InnerPluginSettings under the application's config key and writes one
 * ComputerAccountXml through NTLMSettings.
 */
package org.cyvino.easysso.ntlm.scheduled;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.scheduler.SchedulerService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.ntlm.config.NTLMConfigResource;
import org.cyvino.easysso.ntlm.config.NTLMSettings;
import org.cyvino.easysso.ntlm.config.entities.ComputerAccountXml;

@Component
@ExportAsService({ConfigCompatibilityScheduler.class})
public class ConfigCompatibilityScheduler extends PluginStartupFactory {
    private static final Logger log = Logger.getLogger(ConfigCompatibilityScheduler.class);
    private PluginSettingsFactory pluginSettingsFactory;
    private NTLMSettings ntlmSettingsComponent;

    @Autowired
    public ConfigCompatibilityScheduler(SchedulerService schedulerService, EventPublisher eventPublisher,
            ApplicationInfoService applicationInfoService, PluginSettingsFactory pluginSettingsFactory, NTLMSettings ntlmSettingsComponent)
    {
        super(schedulerService, eventPublisher, applicationInfoService);
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.ntlmSettingsComponent = ntlmSettingsComponent;
    }

    @Override
    public void onLifecycleReady() {
        // Any existing account makes this skip, whether it was migrated or entered directly, so
        // the legacy keys are consulted only until the store holds at least one account.
        if (ntlmSettingsComponent.getAllComputerAccountsAsXml().isEmpty()) {
            log.debug("No accounts configured, checking old configuration");
            NTLMConfigResource.InnerPluginSettings pluginSettings = 
                new NTLMConfigResource.InnerPluginSettings(pluginSettingsFactory, applicationInfoService.getConfigKey());
            
            // While we could have default values for the username and for the password,
            // only add them if they've been provisioned
            if (pluginSettings.get(".JESPASERVICEACCOUNT") != null || pluginSettings.get(".JESPASERVICEPASSWORD") != null)
            {
                log.debug("Found old configuration, converting to new configuration schema");
                // Convert old config to new bindings
                ComputerAccountXml ca = new ComputerAccountXml();
                // The migrated account always gets id 0. The empty-string defaults mean a legacy
                // setup with only a password produces an account with an empty domain and
                // username.
                ca.setId(0);
                ca.setDomain(pluginSettings.getString(".JESPABINDSTR", ""));
                ca.setUsername(pluginSettings.getString(".JESPASERVICEACCOUNT", ""));
                ca.setPassword(pluginSettings.getString(".JESPASERVICEPASSWORD", ""));
                
                ntlmSettingsComponent.putComputerAccount(ca);
            }
        } else {
            log.debug("Current version already configured, ignoring any old configurations");
        }
    }
}
