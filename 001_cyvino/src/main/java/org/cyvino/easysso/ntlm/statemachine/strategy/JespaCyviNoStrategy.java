/*
 * Represents the JESPA_CYVINO state, which also serves requests through principal filtering and
 * X.509 filtering. An invalid jespa licence moves the machine to CyviNoStrategy, and an invalid
 * cyvino licence moves it to JespaStrategy. A valid archive instead asks StateManager to switch
 * to configuring, without building a strategy object. Each principal-filtered request first
 * triggers a rate-limited cyvino licence check through whichever strategy StateManager currently
 * holds. X.509 handling runs only while X509Component reports it enabled.
 */
package org.cyvino.easysso.ntlm.statemachine.strategy;

import com.atlassian.sal.api.message.I18nResolver;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.cyvino.easysso.AnonymousLogoutRequestWrapper;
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
 * The Strategy used when the state of the addon is {@link StateStrategy.Type#JESPA_CYVINO}
 */
public class JespaCyviNoStrategy extends AbstractNoZipStrategy
{
    private static final Logger log = Logger.getLogger(JespaCyviNoStrategy.class);
    /**
     * Kept to build successor strategies and to read the anonymous and logout parameter names
     * during X.509 filtering.
     */
    private final NtlmFilterComponent ntlmFilterComponent;
    /**
     * Attribute name handed to the inherited needsAuthenticationFiltering. CyviNoStrategy uses
     * the same literal.
     */
    protected final String x509Attribute = "StateStrategy_X.509";
    protected final X509Component x509Component;
    protected final ApplicationInfoService applicationInfoService;

    public JespaCyviNoStrategy(StateManager stateManager, JespaClassLoader jespaClassLoader, NtlmFilterComponent ntlmFilterComponent,
                        LicenceStateManager licenceStateManager, PrincipalUserComponent principalUserComponent,
                        NTLMFileManager ntlmFileManager, I18nResolver i18nResolver, X509Component x509Component, ApplicationInfoService applicationInfoService,TwoFactorComponent twoFactorComponent)
    {
        super(stateManager, jespaClassLoader, licenceStateManager, principalUserComponent, ntlmFileManager, i18nResolver,applicationInfoService, twoFactorComponent);
        this.ntlmFilterComponent = ntlmFilterComponent;
        this.x509Component = x509Component;
        this.applicationInfoService = applicationInfoService;
    }

    @Override
    public Type getStateType() {
        return Type.JESPA_CYVINO;
    }

    @Override
    public String getConfigRequiredAsHTML() {
        return ZIP_CONFIG;
    }

    @Override
    public void zipValid() {
        // No successor object is built here; StateManager.updateStateToConfigure(true) decides the
        // next state.
        stateManager.updateStateToConfigure(true);
    }

    @Override
    public void jespaLicenceInvalid() {
        stateManager.updateState(new CyviNoStrategy(stateManager, this.jespaClassLoader, ntlmFilterComponent, licenceStateManager,
                principalUserComponent,ntlmFileManager, i18nResolver, x509Component, applicationInfoService, twoFactorComponent));
    }

    @Override
    public void cyvinoLicenceInvalid() {
        stateManager.updateState(new JespaStrategy(stateManager, this.jespaClassLoader, ntlmFilterComponent, licenceStateManager,
                principalUserComponent,ntlmFileManager, i18nResolver, x509Component, applicationInfoService, twoFactorComponent));
    }

    @Override
    public void timedCyviNoLicenceCheck()
    {
        // Checks only when more than 10000 ms have passed since lastCyviNoLicenceCheck. With a
        // last check at 50000, a call at 60000 skips (the difference is exactly 10000), and a call
        // at 60001 checks and records 60001. The timestamp is written only after
        // checkCyviNoLicence returns, so a thrown exception leaves it unchanged and the next
        // call retries.
        long currTime = System.currentTimeMillis();
        if(currTime - lastCyviNoLicenceCheck > 10000)
        {
            // Dispatched through getCurrentState rather than this, so the strategy that is live at
            // that moment performs the check.
            stateManager.getCurrentState().checkCyviNoLicence();
            lastCyviNoLicenceCheck = currTime;
        }
    }

    @Override
    public void doPrincipalFiltering(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The casts are unchecked; a non-HTTP request or response fails with ClassCastException
        // before any licence check runs.
        HttpServletRequest httpServletRequest = (HttpServletRequest)request;
        HttpServletResponse httpServletResponse = (HttpServletResponse)response;
        // The throttled licence check runs before the user is processed, on every request routed
        // here.
        stateManager.getCurrentState().timedCyviNoLicenceCheck();
        principalUserComponent.processPrincipalUser(httpServletRequest, httpServletResponse, chain);
    }

    @Override
    public void doX509Filtering(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
    {
        if(this.x509Component.isX509Enabled())
        {
            switch(needsAuthenticationFiltering(request, x509Attribute, true))
            {
                case DO:
                    log.debug("CyviNo EasySSO (JespaCyviNoStrategy): Set forwarded = true, calling doX509Filtering");
                    this.x509Component.doFilter(request, response, chain);
                    break;
                case DO_LOGGED_OUT:
                    log.debug("CyviNo EasySSO (JespaCyviNoStrategy): Set forwarded = true, Logged out user detected calling doX509Filtering");
                    // The logged-out case passes X509Component a wrapped request. The wrapper
                    // carries the anonymous and logout parameter names read from
                    // ntlmFilterComponent properties.
                    AnonymousLogoutRequestWrapper anonymousLogoutRequestWrapper = new AnonymousLogoutRequestWrapper((HttpServletRequest) request,ntlmFilterComponent.getProperty("http.parameter.anonymous.name"), ntlmFilterComponent.getProperty("http.parameter.logout.name"));
                    this.x509Component.doFilter(anonymousLogoutRequestWrapper, response, chain);
                    break;
                case SKIP:
                    // X509Component is bypassed and the request continues down the chain
                    // unchanged.
                    chain.doFilter(request, response);
                    break;
                // Any other decision value reaches neither X509Component nor the chain from this
                // method.
                default:
                    break;
            }
        }
        else{
            log.debug("CyviNo EasySSO (Fully Enabled): X.509 is disabled, delegating to default chain");
            // With X.509 disabled, needsAuthenticationFiltering is never consulted.
            chain.doFilter(request, response);
        }
    }
}
