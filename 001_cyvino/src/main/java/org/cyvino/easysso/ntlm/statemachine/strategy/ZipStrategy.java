/*
 * Defines the state-machine strategy for when the Jespa zip is available but neither licence is
 * treated as valid. It reacts only to events, moving the StateManager to NothingStrategy when the
 * zip goes, to JespaZipStrategy when a Jespa licence becomes valid, or to CyviNoZipStrategy when
 * a CyviNo licence becomes valid. Each transition builds the successor from the same
 * collaborators this instance holds, so the new state works with the same manager, loader and
 * components. Events and filtering it does not override fall to AbstractStateStrategy.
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
 * The ZipStrategy represents the strategy to be used when the state resides on an accessible jespa.zip
 * file but has neither a valid CyviNo OR JESPA licence.
 *
 */
public class ZipStrategy extends AbstractStateStrategy {
    /**
     * Held only so it can be passed on to successor strategies, since the superclass constructor
     * does not take it.
     */
    private final NtlmFilterComponent ntlmFilterComponent;
    protected final X509Component x509Component;
    protected final ApplicationInfoService applicationInfoService;

    /**
     * Instantiates a new zip strategy.
     *
     * @param stateManager          Supplies state used to determine if a state change is required.
     * @param jespaClassLoader      Provides a new Jespa Class Loader that load Jespa from the zip file.
     * @param ntlmFilterComponent   Handles provision the chain filter.
     * @param licenceStateManager   Provides licence storage for JIRA.
     */
    public ZipStrategy(StateManager stateManager, JespaClassLoader jespaClassLoader, NtlmFilterComponent ntlmFilterComponent, LicenceStateManager licenceStateManager, PrincipalUserComponent principalUserComponent, NTLMFileManager ntlmFileManager, I18nResolver i18nResolver, X509Component x509Component, ApplicationInfoService applicationInfoService, TwoFactorComponent twoFactorComponent) {
        super(stateManager, jespaClassLoader, licenceStateManager, principalUserComponent, ntlmFileManager, i18nResolver, applicationInfoService, twoFactorComponent);
        this.ntlmFilterComponent = ntlmFilterComponent;
        this.x509Component = x509Component;
        this.applicationInfoService = applicationInfoService;
    }

    /**
     * Get the state implementation represented by this strategy
     *
     * @return the Type for this state
     */
    @Override
    public Type getStateType() {
        return Type.ZIP;
    }

    /**
     * Get the configuration information required by this strategy
     *
     * @return i18n key of the required configuration
     */
    @Override
    public String getConfigRequiredAsHTML() {
        // The key asks for CyviNo configuration, one of the licences this state still lacks.
        return "easysso.admin.state.CYVINO_CONFIG";
    }

    /**
     * Perform local, strategy-specific tasks when the state machine detects zip removed
     */
    @Override
    public void zipRemoved() {
        // Without the zip and without either licence, nothing is left to run on, so the machine
        // drops to NothingStrategy.
        stateManager.updateState(new NothingStrategy(stateManager, jespaClassLoader, ntlmFilterComponent, licenceStateManager, principalUserComponent, ntlmFileManager, i18nResolver, x509Component, applicationInfoService, twoFactorComponent));
    }

    /**
     * Perform local, strategy-specific tasks when the state machine detects jespa licence is valid
     * ie Change to the JespaZipStrategy
     */
    @Override
    public void jespaLicenceValid() {
        // Zip plus a valid Jespa licence moves to JespaZipStrategy; this state has no route
        // straight to configure.
        stateManager.updateState(new JespaZipStrategy(stateManager, jespaClassLoader, ntlmFilterComponent, licenceStateManager, principalUserComponent, ntlmFileManager, i18nResolver, x509Component, applicationInfoService, twoFactorComponent));
    }

    /**
     * Perform local, strategy-specific tasks when the state machine detects a CyviNo licence is valid
     * ie Switch state to a CyviNoZipStrategy
     */
    @Override
    public void cyvinoLicenceValid() {
        // Zip plus a valid CyviNo licence moves to CyviNoZipStrategy, whose own transitions
        // can later return here if that licence fails.
        stateManager.updateState(new CyviNoZipStrategy(stateManager, jespaClassLoader, ntlmFilterComponent, licenceStateManager, principalUserComponent, ntlmFileManager, i18nResolver, x509Component, applicationInfoService, twoFactorComponent));
    }

}
