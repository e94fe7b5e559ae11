/*
 * Represents the JESPA_ZIP state. Unlike its siblings it extends AbstractStateStrategy instead of
 * AbstractNoZipStrategy, and it overrides zipRemoved rather than zipValid. Removing the archive
 * returns to JespaStrategy, and an invalid jespa licence falls back to ZipStrategy. A valid
 * cyvino licence calls StateManager.updateStateToConfigure(true) instead of naming a successor.
 * Each successor is built from the same collaborators this object received.
 */
package org.cyvino.easysso.ntlm.statemachine.strategy;

import com.atlassian.sal.api.message.I18nResolver;

import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.PrincipalUserComponent;
import org.cyvino.easysso.TwoFactorComponent;
import org.cyvino.easysso.license.LicenceStateManager;
import org.cyvino.easysso.ntlm.NtlmFilterComponent;
import org.cyvino.easysso.ntlm.jespa.JespaClassLoader;
import org.cyvino.easysso.ntlm.jespa.NTLMFileManager;
import org.cyvino.easysso.ntlm.statemachine.StateManager;
import org.cyvino.easysso.x509.X509Component;

/**
 * The Strategy used when the state of the addon is {@link StateStrategy.Type#JESPA_ZIP}
 *
 */
public class JespaZipStrategy extends AbstractStateStrategy
{
    /**
     * Held only to pass on to successor strategies; the superclass constructor does not take it.
     */
    private final NtlmFilterComponent ntlmFilterComponent;
    protected final X509Component x509Component;
    protected final ApplicationInfoService applicationInfoService;

    public JespaZipStrategy(StateManager stateManager, JespaClassLoader jespaClassLoader, NtlmFilterComponent ntlmFilterComponent,
                            LicenceStateManager licenceStateManager, PrincipalUserComponent principalUserComponent,
                            NTLMFileManager ntlmFileManager, I18nResolver i18nResolver, X509Component x509Component, ApplicationInfoService applicationInfoService, TwoFactorComponent twoFactorComponent)
    {
        super(stateManager, jespaClassLoader, licenceStateManager, principalUserComponent, ntlmFileManager, i18nResolver, applicationInfoService, twoFactorComponent);
        this.ntlmFilterComponent = ntlmFilterComponent;
        this.x509Component = x509Component;
        this.applicationInfoService = applicationInfoService;
    }

    @Override
    public Type getStateType() {
        return Type.JESPA_ZIP;
    }

    @Override
    public String getConfigRequiredAsHTML() {
        // Returns the CYVINO_CONFIG key, matching cyvinoLicenceValid as the one event that
        // moves this state towards configuration.
        return CYVINO_CONFIG;
    }

    @Override
    public void zipRemoved() {
        stateManager.updateState(new JespaStrategy(stateManager, this.jespaClassLoader, ntlmFilterComponent, licenceStateManager,
                principalUserComponent,ntlmFileManager, i18nResolver, x509Component, applicationInfoService, twoFactorComponent));
    }

    @Override
    public void jespaLicenceInvalid() {
        stateManager.updateState(new ZipStrategy(stateManager, jespaClassLoader, ntlmFilterComponent, licenceStateManager,
                principalUserComponent,ntlmFileManager, i18nResolver, x509Component, applicationInfoService, twoFactorComponent));
    }

    @Override
    public void cyvinoLicenceValid() {
        // No successor object is constructed. The argument true matches the one in
        // JespaCyviNoStrategy.zipValid, so both routes into configuring arrive the same way.
        stateManager.updateStateToConfigure(true);
    }
}
