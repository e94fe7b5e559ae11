/*
 * Handles requests while the SSO setup still needs configuring. It never asks for authentication
 * filtering and passes every request on after the throttled licence check. When settings change or
 * a heartbeat arrives, it asks the StateManager to settle on either the configure state or the
 * fully enabled one. An invalid Jespa licence swaps it for a CyviNoZipStrategy built from the same
 * collaborators.
 */
package org.cyvino.easysso.ntlm.statemachine.strategy;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.PrincipalUserComponent;
import org.cyvino.easysso.TwoFactorComponent;
import org.cyvino.easysso.license.LicenceStateManager;
import org.cyvino.easysso.ntlm.NtlmFilterComponent;
import org.cyvino.easysso.ntlm.config.NTLMSettings;
import org.cyvino.easysso.ntlm.jespa.InitializationException;
import org.cyvino.easysso.ntlm.jespa.JespaClassLoader;
import org.cyvino.easysso.ntlm.jespa.NTLMFileManager;
import org.cyvino.easysso.ntlm.statemachine.StateManager;
import org.cyvino.easysso.x509.X509Component;
import org.cyvino.plugins.techtimecore.api.util.StackTraceHelper;

public class ConfigureStrategy extends AbstractAllUploadedStrategy
{
    private static final Logger log = Logger.getLogger(ConfigureStrategy.class);

    public ConfigureStrategy(
            StateManager stateManager,
            JespaClassLoader jespaClassLoader,
            NtlmFilterComponent ntlmFilterComponent,
            X509Component x509Component,
            LicenceStateManager licenceStateManager,
            PrincipalUserComponent principalUserComponent,
            NTLMFileManager ntlmFileManager,
            I18nResolver i18nResolver,
            ApplicationInfoService applicationInfoService,
            PluginSettingsFactory pluginSettingsFactory,
            NTLMSettings ntlmSettingsComponent,
            TwoFactorComponent twoFactorComponent,
            StackTraceHelper stackTraceHelper)
    {
        super(stateManager, jespaClassLoader, ntlmFilterComponent, x509Component, licenceStateManager, principalUserComponent, ntlmFileManager, i18nResolver, applicationInfoService, pluginSettingsFactory, ntlmSettingsComponent, twoFactorComponent, stackTraceHelper);
    }

    /**
     * Always false regardless of the request, so no authentication is attempted until
     * configuration completes.
     */
    @Override
    public boolean needsFiltering(final HttpServletRequest req)
    {
        stateManager.getCurrentState().timedCyviNoLicenceCheck();
        return false;
    }

    /**
     * Requests pass through unauthenticated while configuration is pending; only the throttled
     * licence check runs first.
     */
    @Override
    public void doNTLMFiltering(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException
    {
        stateManager.getCurrentState().timedCyviNoLicenceCheck();
        chain.doFilter(request, response);
    }

    @Override
    public void doX509Filtering(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException
    {
        stateManager.getCurrentState().timedCyviNoLicenceCheck();
        chain.doFilter(request, response);
    }

    @Override
    public Type getStateType()
    {
        return Type.NEEDS_CONFIGURING;
    }

    @Override
    public String getConfigRequiredAsHTML()
    {
        // Also serves as the i18n key prefix: getTestConnectionErrors appends ".title" to it.
        return "easysso.admin.state.NEEDS_CONFIGURING";
    }

    @Override
    public void settingsUpdated()
    {
        // The state is re-evaluated before initServices, so an initialisation failure is handled
        // by whichever state updateToConfigureOrFull chose, read fresh from getCurrentState().
        stateManager.updateToConfigureOrFull();
        try
        {
            initServices();
        }
        catch (InitializationException ex)
        {
            stateManager.getCurrentState().handleInitializationException(ex);
        }
    }

    @Override
    public void heartBeat()
    {
        log.debug("Heartbeat received in ConfigureStrategy");
        // Each heartbeat re-evaluates the state, so a configuration that has become complete is
        // picked up without a settings event.
        stateManager.updateToConfigureOrFull();
    }

    @Override
    public void jespaLicenceInvalid()
    {
        // The replacement state receives fewer collaborators: the plugin settings factory, NTLM
        // settings and stack trace helper are not passed on.
        stateManager.updateState(new CyviNoZipStrategy(stateManager, jespaClassLoader, ntlmFilterComponent, licenceStateManager, principalUserComponent, ntlmFileManager, i18nResolver, x509Component, applicationInfoService, twoFactorComponent));
    }
}
