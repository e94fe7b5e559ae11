/*
 * Represents the NOTHING state, from which each of three events leads to a different strategy:
 * zipValid to ZipStrategy, jespaLicenceValid to JespaStrategy and cyvinoLicenceValid to
 * CyviNoStrategy. It defines no request handling of its own and keeps whatever filtering
 * behaviour AbstractNoZipStrategy provides. JespaStrategy.jespaLicenceInvalid and
 * CyviNoStrategy.cyvinoLicenceInvalid both lead back here.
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
 * The Strategy used when the state of the addon is {@link StateStrategy.Type#NOTHING}
 *
 */
public class NothingStrategy extends AbstractNoZipStrategy
{
    /**
     * Not given to the superclass; stored so that each successor can be built with it.
     */
    private final NtlmFilterComponent ntlmFilterComponent;
    protected final X509Component x509Component;
    protected final ApplicationInfoService applicationInfoService;

    public NothingStrategy(StateManager stateManager, JespaClassLoader jespaClassLoader, NtlmFilterComponent ntlmFilterComponent,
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
        return Type.NOTHING;
    }

    @Override
    public String getConfigRequiredAsHTML() {
        // Returns the combined ZIP_CYVINO_CONFIG key, the same one JespaStrategy reports.
        return ZIP_CYVINO_CONFIG;
    }

    @Override
    public void zipValid() {
        stateManager.updateState(new ZipStrategy(stateManager, jespaClassLoader, ntlmFilterComponent, licenceStateManager,
                principalUserComponent,ntlmFileManager, i18nResolver, x509Component, applicationInfoService, twoFactorComponent));
    }

    @Override
    public void jespaLicenceValid() {
        stateManager.updateState(new JespaStrategy(stateManager, this.jespaClassLoader, ntlmFilterComponent, licenceStateManager,
                principalUserComponent,ntlmFileManager, i18nResolver, x509Component, applicationInfoService, twoFactorComponent));
    }

    @Override
    public void cyvinoLicenceValid() {
        // This transition reaches CyviNoStrategy, the first state reachable from here that does
        // principal and X.509 filtering.
        stateManager.updateState(new CyviNoStrategy(stateManager, this.jespaClassLoader, ntlmFilterComponent, licenceStateManager,
                principalUserComponent,ntlmFileManager, i18nResolver, x509Component, applicationInfoService, twoFactorComponent));
    }

}
