/*
 * Writes a configured session attribute on sessions this plugin logs in, setting the configured
 * value when two-factor is to be ignored and clearing it otherwise. init loads the attribute name,
 * the value and the ignore flag from plugin settings. It falls back to DefaultSettings when the
 * name or value is missing or empty. Until init runs, the fields keep their initial values, with
 * ignoring turned on.
 */
package org.cyvino.easysso;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import jakarta.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ntlm.config.DefaultSettings;
import org.cyvino.easysso.ntlm.config.NTLMConfigResource;

/**
 * Handles TFA suppression
 */
@Component
public class TwoFactorComponent {
    private static final Logger log = Logger.getLogger(TwoFactorComponent.class);

    private final PluginSettingsFactory pluginSettingsFactory;
    private final ApplicationInfoService applicationInfoService;

    private String tfaAttribute = "";
    private String tfaValue = "";
    private boolean ignoreTFA = true;

    @Autowired
    public TwoFactorComponent(final PluginSettingsFactory pluginSettingsFactory, final ApplicationInfoService applicationInfoService) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.applicationInfoService = applicationInfoService;
    }

    public void init(){
        // Settings are read again on every call, so calling init a second time picks up changed
        // values.
        final PluginSettings pluginSettings = new NTLMConfigResource.InnerPluginSettings(pluginSettingsFactory, applicationInfoService.getConfigKey());

        final Object responseTFAAttribute = pluginSettings.get("tfaAttribute");
        if (responseTFAAttribute == null || responseTFAAttribute.equals("")) {
            tfaAttribute = DefaultSettings.getTFAAttribute();
        } else {
            tfaAttribute = (String) responseTFAAttribute;
        }

        final Object responseTFAValue = pluginSettings.get("tfaValue");
        if (responseTFAValue == null || responseTFAValue.equals("")) {
            tfaValue = DefaultSettings.getTFAValue();
        } else {
            tfaValue = (String) responseTFAValue;
        }

        final Object responseIgnoreTFA = pluginSettings.get("ignoreTFA");
        if (responseIgnoreTFA == null) {
            ignoreTFA = true;
        } else {
            // The stored value is cast to String. Any text other than 'true', in any letter case,
            // turns ignoring off, while a missing setting keeps it on.
            ignoreTFA = Boolean.parseBoolean((String) responseIgnoreTFA);
        }
    }

    private String getTFAAttribute(){
        return tfaAttribute;
    }

    private String getTFAValue(){
        return tfaValue;
    }

    private boolean isIgnoreTFA(){
        return ignoreTFA;
    }


    /**
     * Sets the TFA attribute on the session and returns whether TFA is suppressed
     */
    public boolean suppressTFA(HttpSession session) {
        // Both branches write the same attribute name: the configured value when ignoring, an
        // empty string otherwise. PrincipalUserComponent does not use the returned flag.
        if(isIgnoreTFA()){
            session.setAttribute(getTFAAttribute(), getTFAValue());
            return true;
        } else {
            session.setAttribute(getTFAAttribute(), "");
            return false;
        }
    }
}
