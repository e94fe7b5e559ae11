/*
 * Represents the JESPA state of the strategy state machine. It reports its type and its
 * required-configuration key, and reacts to three events by building the next strategy and handing
 * it to StateManager.updateState. zipValid leads to JespaZipStrategy, jespaLicenceInvalid leads to
 * NothingStrategy, and cyvinoLicenceValid leads to JespaCyviNoStrategy. Other events keep
 * whatever behaviour AbstractNoZipStrategy gives them. Every successor receives the same
 * collaborator instances this object was built with, so the set of shared services stays the same
 * across transitions.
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
 * The Strategy used when the state of the addon is {@link StateStrategy.Type#JESPA}
 *
 */
public class JespaStrategy extends AbstractNoZipStrategy
{
    /**
     * Not passed to the superclass constructor; it is held only so it can be handed on to every
     * successor strategy.
     */
    private final NtlmFilterComponent ntlmFilterComponent;
    protected final X509Component x509Component;
    protected final ApplicationInfoService applicationInfoService;

    public JespaStrategy(StateManager stateManager, JespaClassLoader jespaClassLoader, NtlmFilterComponent ntlmFilterComponent,
                              LicenceStateManager licenceStateManager, PrincipalUserComponent principalUserComponent,
                              NTLMFileManager ntlmFileManager, I18nResolver i18nResolver, X509Component x509Component, ApplicationInfoService applicationInfoService, TwoFactorComponent twoFactorComponent)
    {
        super(stateManager,jespaClassLoader, licenceStateManager, principalUserComponent, ntlmFileManager, i18nResolver, applicationInfoService, twoFactorComponent);
        this.ntlmFilterComponent = ntlmFilterComponent;
        this.x509Component = x509Component;
        this.applicationInfoService = applicationInfoService;
    }

    @Override
    public Type getStateType() {
        return Type.JESPA;
    }

    @Override
    public String getConfigRequiredAsHTML() {
        // Returns the message key rather than translated text. The combined key matches the two
        // events that move this state forward, zipValid and cyvinoLicenceValid.
        return ZIP_CYVINO_CONFIG;
    }

    @Override
    public void zipValid() {
        // Passes this.jespaClassLoader and the inherited fields unchanged, so the successor shares
        // the loader already in use.
        stateManager.updateState(new JespaZipStrategy(stateManager, this.jespaClassLoader, ntlmFilterComponent, licenceStateManager,
                principalUserComponent,ntlmFileManager, i18nResolver, x509Component, applicationInfoService, twoFactorComponent));
    }

    @Override
    public void jespaLicenceInvalid() {
        stateManager.updateState(new NothingStrategy(stateManager, this.jespaClassLoader, ntlmFilterComponent, licenceStateManager,
                principalUserComponent,ntlmFileManager, i18nResolver, x509Component, applicationInfoService, twoFactorComponent));
    }

    @Override
    public void cyvinoLicenceValid() {
        stateManager.updateState(new JespaCyviNoStrategy(stateManager, this.jespaClassLoader, ntlmFilterComponent, licenceStateManager,
                principalUserComponent,ntlmFileManager, i18nResolver, x509Component, applicationInfoService, twoFactorComponent));
    }

}
