/*
 * Runs NTLM authentication once the SSO setup is complete. needsFiltering defers to the NTLM
 * filter component, and doNTLMFiltering runs the Jespa security service obtained at construction
 * on requests that needsAuthenticationFiltering lets through. Requests to the test servlet that
 * carry a test id use a separate test security service instead, built once per test id, with Jespa
 * logging redirected into the log and restored in a finally block. Heartbeats refresh this node's
 * status timestamp; if that fails, services are re-initialised and the state is re-evaluated when
 * no computer account remains. The constructor calls initServices, so an instance exists only if
 * initialisation succeeded.
 */
package org.cyvino.easysso.ntlm.statemachine.strategy;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import jakarta.annotation.Nonnull;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;

import org.apache.log4j.Logger;
import org.cyvino.easysso.AnonymousLogoutRequestWrapper;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.PrincipalUserComponent;
import org.cyvino.easysso.TwoFactorComponent;
import org.cyvino.easysso.integration.config.NodeException;
import org.cyvino.easysso.license.LicenceStateManager;
import org.cyvino.easysso.logging.LoggerComponent;
import org.cyvino.easysso.logging.LoggingOutputStream;
import org.cyvino.easysso.ntlm.NtlmFilterComponent;
import org.cyvino.easysso.ntlm.config.NTLMConfigResource;
import org.cyvino.easysso.ntlm.config.NTLMSettings;
import org.cyvino.easysso.ntlm.jespa.InitializationException;
import org.cyvino.easysso.ntlm.jespa.JespaClassLoader;
import org.cyvino.easysso.ntlm.jespa.NTLMFileManager;
import org.cyvino.easysso.ntlm.spnego.api.SPNEGOSecurityComponent;
import org.cyvino.easysso.ntlm.statemachine.StateManager;
import org.cyvino.easysso.x509.X509Component;
import org.cyvino.plugins.techtimecore.api.util.StackTraceHelper;

public class FullyEnabledStrategy extends AbstractAllUploadedStrategy
{
    private static final Logger log = Logger.getLogger(FullyEnabledStrategy.class);

    private final SPNEGOSecurityComponent spnegoSecurityComponent;
    /**
     * Per-class request attribute, for example the class name followed by "NTLM"; it marks
     * requests this strategy has already filtered so that internal forwards are skipped.
     */
    private final String ntlmAttribute = getClass().getName() + "NTLM";

    //Used for normal operation
    protected Object securityService;

    //Test mode variables
    private Object securityServiceTest;
    /**
     * The test id the current test service was built for; together with securityServiceTest it
     * decides when a new test service is needed.
     */
    private String testModeId = "";
    private final NTLMSettings ntlmSettingsComponent;
    private final PluginSettingsFactory pluginSettingsFactory;

    public FullyEnabledStrategy(StateManager stateManager, JespaClassLoader jespaClassLoader, NtlmFilterComponent ntlmFilterComponent, X509Component x509Component, final LicenceStateManager licenceStateManager, final PrincipalUserComponent principalUserComponent, final NTLMFileManager ntlmFileManager, final I18nResolver i18nResolver, final SPNEGOSecurityComponent spnegoSecurityComponent, final ApplicationInfoService applicationInfoService, NTLMSettings ntlmSettingsComponent, PluginSettingsFactory pluginSettingsFactory, TwoFactorComponent twoFactorComponent, StackTraceHelper stackTraceHelper) throws InitializationException
    {
        super(stateManager, jespaClassLoader, ntlmFilterComponent, x509Component, licenceStateManager, principalUserComponent, ntlmFileManager, i18nResolver, applicationInfoService, pluginSettingsFactory, ntlmSettingsComponent, twoFactorComponent, stackTraceHelper);
        this.spnegoSecurityComponent = spnegoSecurityComponent;

        // Must be fetched before initServices below, because initServices initialises the filter
        // component with this object.
        this.securityService = jespaClassLoader.getHttpSecurityServiceObject();
        this.ntlmSettingsComponent = ntlmSettingsComponent;
        this.pluginSettingsFactory = pluginSettingsFactory;
        initServices();
    }

    @Override
    public void doNTLMFiltering(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException
    {
        Object securityServiceObject = securityService;
        String url = ((HttpServletRequest) request).getRequestURI();
        String testID = LoggerComponent.getTestId((HttpServletRequest) request);

        PrintStream originalJespaLogStream = null;
        // Example: URI "/plugins/servlet/easysso/test" with test id "abc" is a test request; the
        // same URI without a test id uses the normal service.
        final boolean isTestModeRequest = url.endsWith("/plugins/servlet/easysso/test") && !testID.isEmpty();
        //Test Mode request is a request to easysso/test that carries a test id

        if (isTestModeRequest)
        {
            //Swap the Jespa logger for the test mode logger, keeping the original to restore later
            originalJespaLogStream = jespaClassLoader.getJespaLogStreamInstance();
            // The original stream is captured before the swap so that the finally block can put it
            // back.
            securityServiceObject = getTestSecurityServiceForID(testID);
            setJespaTestModeLogging();
        }

        try
        {
            // A null service (the class loader returned none, or test service creation failed)
            // lets the request through unauthenticated with an error log.
            if (securityServiceObject != null)
            {
                // Passing false means users who are already logged in still go through NTLM
                // filtering.
                switch (needsAuthenticationFiltering(request, ntlmAttribute, false))
                {
                    case DO:
                        log.debug("CyviNo EasySSO (Fully Enabled): Set forwarded = true, calling doNTLMFiltering");
                        ntlmFilterComponent.doFilter(securityServiceObject, request, response, chain);
                        break;
                    case DO_LOGGED_OUT:
                        log.debug("CyviNo EasySSO (Fully Enabled): Set forwarded = true, Logged out user detected calling doNTLMFiltering");
                        // The wrapper receives the anonymous and logout parameter names configured
                        // in the filter component.
                        AnonymousLogoutRequestWrapper anonymousLogoutRequestWrapper = new AnonymousLogoutRequestWrapper((HttpServletRequest) request, ntlmFilterComponent.getProperty("http.parameter.anonymous.name"), ntlmFilterComponent.getProperty("http.parameter.logout.name"));
                        ntlmFilterComponent.doFilter(securityServiceObject, anonymousLogoutRequestWrapper, response, chain);
                        break;
                    case SKIP:
                        chain.doFilter(request, response);
                        break;
                    // Any other action neither writes a response nor continues the chain.
                    default:
                        break;
                }
            }
            else
            {
                log.error("CyviNo EasySSO: Null Security Service when fully enabled. Please configure EasySSO");
                chain.doFilter(request, response);
            }
        }
        finally
        {
            // Runs in finally, so logging is restored even when filtering throws.
            if (isTestModeRequest)
            {
                //Once the test request is handled, original logger of JespaClassLoader is set back
                assert (originalJespaLogStream != null) : "original log stream should be present on a test mode request";
                restoreJespaLogging(originalJespaLogStream);
            }
        }

    }


    @Override
    public boolean needsFiltering(final HttpServletRequest hreq)
    {
        stateManager.getCurrentState().timedCyviNoLicenceCheck();
        // After the throttled licence check, the decision belongs entirely to the NTLM filter
        // component.
        return ntlmFilterComponent.needsFiltering(hreq);
    }

    @Override
    public Type getStateType()
    {
        return Type.FULLY_ENABLED;
    }

    @Override
    public String getConfigRequiredAsHTML()
    {
        return "easysso.admin.state.FULLY_ENABLED";
    }

    @Override
    public void settingsUpdated()
    {
        // The state is re-evaluated before re-initialising, so a failure goes to the handler of
        // the state chosen there.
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
        log.debug("Heartbeat received in fully enabled state");
        try
        {
            // Records that this node is alive; a NodeException is taken to mean the node's
            // computer account is gone.
            ntlmSettingsComponent.updateNodeStatusTimestamp(applicationInfoService.getNodeId());
        }
        catch (NodeException e)
        {
            // If there is a computer account about then log, otherwise nothing to log
            if (ntlmFilterComponent.getNtlmComputerAccount() != null)
            {
                log.error(MessageFormat.format("Computer account {0} no longer exists, cannot update status timestamp", ntlmFilterComponent.getNtlmComputerAccount().getUsername()), e);
            }
            try
            {
                initServices();
            }
            catch (InitializationException ex)
            {
                stateManager.getCurrentState().handleInitializationException(ex);
            }
            // The state is re-evaluated only when re-initialisation left no computer account.
            if (ntlmFilterComponent.getNtlmComputerAccount() == null)
            {
                stateManager.updateToConfigureOrFull();
            }
        }
    }

    @Override
    public void initServices() throws InitializationException
    {
        // Order: filter initialisation with the production service (test flag false), then
        // two-factor setup, optional DEBUG logging, and the SPNEGO reset. A failure in an earlier
        // step skips the later ones.
        ntlmFilterComponent.init(securityService, false);
        twoFactorComponent.init();
        if (ntlmFilterComponent.isLOG4JCHOICE())
        {
            jespaClassLoader.setLoggerLevel("DEBUG"); //NON-NLS
        }
        spnegoSecurityComponent.reset();
    }

    @Override
    public void noComputerAccount()
    {
        log.warn("No computer account found for current node, degrading from fully enabled to needs configuration");
        // Drops to the configure state when the current node has no computer account.
        stateManager.updateStateToConfigure(true);
    }

    /**
     * If there is no test security service for the testID passed in,
     * a new security service is created.
     * Else the test security service currently set up is returned.
     *
     * @param requestTestID testID associated with the servlet request in test mode.
     * @return the test security service, may be null
     */
    private synchronized Object getTestSecurityServiceForID(String requestTestID)
    {
        // A new service is built when none exists or the test id changed; repeated requests with
        // the same id reuse one instance across the handshake. Example: ids "a", "a", "b" create,
        // reuse, create. The method is synchronized so that concurrent test requests do not
        // interleave updates to these two fields.
        boolean isFirstRequestInHandshake = securityServiceTest == null || !this.testModeId.equals(requestTestID);
        if (isFirstRequestInHandshake)
        {
            // System.err is JVM-wide; it is saved here and restored in finally even when creation
            // fails.
            final PrintStream ogSysErr = System.err;

            try
            {
                // Route stderr into the log while the test service is configured
                System.setErr(new PrintStream(new LoggingOutputStream(), true));
                securityServiceTest = jespaClassLoader.createObject("NTLM HTTPSecurityService for test");
                ntlmFilterComponent.init(securityServiceTest, true);
                this.testModeId = requestTestID;
                log.debug("EasySSO Auth: Create test mode security service object for NTLM");
            }
            catch (InitializationException e)
            {
                //Logging and ignoring exception - the handshake failed anyway, so no service is returned.
                log.debug("EasySSO Auth: Can not create security service object", e);
                // Clearing the service makes the next request, even one with the same id, try
                // creation again.
                securityServiceTest = null;
            }
            finally
            {
                System.setErr(ogSysErr);
            }
        }
        return securityServiceTest;
    }

    private void setJespaTestModeLogging()
    {
        jespaClassLoader.setJespaLogStreamInstance(new PrintStream(new LoggingOutputStream(), true));
        // Test requests log at level 4; restoreJespaLogging later reapplies the configured level.
        jespaClassLoader.setJespaLogLevel(4);
    }

    private void restoreJespaLogging(@Nonnull PrintStream originalJespaLogStream)
    {
        jespaClassLoader.setJespaLogStreamInstance(originalJespaLogStream);
        try
        {
            NTLMConfigResource.InnerPluginSettings pluginSettings = new NTLMConfigResource.InnerPluginSettings(pluginSettingsFactory, applicationInfoService.getConfigKey());
            // The level is stored as a string setting. A missing value reaches parseInt as null,
            // which also throws NumberFormatException and so falls back to level 1.
            final int configuredJespaLogLevel = Integer.parseInt(((String) pluginSettings.get(".JESPALOGLEVEL")));
            jespaClassLoader.setJespaLogLevel(configuredJespaLogLevel);
        }
        catch (NumberFormatException e)
        {
            // Default jespa log level
            jespaClassLoader.setJespaLogLevel(1);
            log.warn("Failed to parse pluginSettings, defaulting jespa log level to production");
        }
    }

}
