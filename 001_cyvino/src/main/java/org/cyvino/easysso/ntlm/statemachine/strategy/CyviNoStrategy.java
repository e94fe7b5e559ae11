/*
 * Represents the CYVINO state, which serves requests through principal filtering and X.509
 * filtering as well as answering events. zipValid moves to CyviNoZipStrategy, jespaLicenceValid
 * to JespaCyviNoStrategy, and cyvinoLicenceInvalid back to NothingStrategy. Each successor is
 * built from this object's collaborators. Principal filtering throttles a cyvino licence check
 * to once per ten seconds before handing the request to PrincipalUserComponent. X.509 filtering
 * asks the inherited needsAuthenticationFiltering for a decision only while X509Component is
 * enabled.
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
 * The Strategy used when the state of the addon is {@link StateStrategy.Type#CYVINO}
 */
public class CyviNoStrategy extends AbstractNoZipStrategy
{
    private static final Logger log = Logger.getLogger(CyviNoStrategy.class);
    /**
     * Used to build successor strategies and to read the anonymous and logout parameter names
     * during X.509 filtering.
     */
    private final NtlmFilterComponent ntlmFilterComponent;
    /**
     * Attribute name passed to needsAuthenticationFiltering; it is identical to the one in
     * JespaCyviNoStrategy.
     */
    protected final String x509Attribute = "StateStrategy_X.509";
    protected final X509Component x509Component;
    protected final ApplicationInfoService applicationInfoService;

    public CyviNoStrategy(StateManager stateManager, JespaClassLoader jespaClassLoader, NtlmFilterComponent ntlmFilterComponent,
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
        return Type.CYVINO;
    }

    @Override
    public String getConfigRequiredAsHTML() {
        // Reports ZIP_CONFIG; among the events that leave this state, zipValid is the one that
        // leads to CyviNoZipStrategy.
        return ZIP_CONFIG;
    }

    @Override
    public void zipValid() {
        stateManager.updateState(new CyviNoZipStrategy(stateManager, this.jespaClassLoader, ntlmFilterComponent, licenceStateManager,
                principalUserComponent,ntlmFileManager, i18nResolver, x509Component, applicationInfoService, twoFactorComponent));
    }


    @Override
    public void jespaLicenceValid() {
        stateManager.updateState(new JespaCyviNoStrategy(stateManager, this.jespaClassLoader, ntlmFilterComponent, licenceStateManager,
                principalUserComponent,ntlmFileManager, i18nResolver, x509Component, applicationInfoService, twoFactorComponent));
    }

    @Override
    public void cyvinoLicenceInvalid() {
        // Returns to NothingStrategy, the state whose cyvinoLicenceValid leads here.
        stateManager.updateState(new NothingStrategy(stateManager, this.jespaClassLoader, ntlmFilterComponent, licenceStateManager,
                principalUserComponent,ntlmFileManager, i18nResolver, x509Component, applicationInfoService, twoFactorComponent));
    }

    @Override
    public void timedCyviNoLicenceCheck()
    {
        long currTime = System.currentTimeMillis();
        // The elapsed time must strictly exceed 10000 ms. With the last check at 0, a call at 9999
        // or 10000 does nothing, while a call at 10001 checks and stores 10001.
        if(currTime - lastCyviNoLicenceCheck > 10000)
        {
            // Goes through StateManager so that the strategy current at that moment runs the
            // check. The timestamp is set only once the check returns normally.
            stateManager.getCurrentState().checkCyviNoLicence();
            lastCyviNoLicenceCheck = currTime;
        }
    }

    @Override
    public void doPrincipalFiltering(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The casts are unchecked; non-HTTP objects fail with ClassCastException.
        HttpServletRequest httpServletRequest = (HttpServletRequest)request;
        HttpServletResponse httpServletResponse = (HttpServletResponse)response;
        // Whatever the check does, this request is still handed to this object's
        // principalUserComponent on the next line.
        stateManager.getCurrentState().timedCyviNoLicenceCheck();
        principalUserComponent.processPrincipalUser(httpServletRequest, httpServletResponse, chain);
    }

    @Override
    public void doX509Filtering(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
    {
        if(this.x509Component.isX509Enabled())
        {
            // The decision is made per request using x509Attribute. DO and DO_LOGGED_OUT both
            // route through X509Component, while SKIP bypasses it.
            switch(needsAuthenticationFiltering(request, x509Attribute, true))
            {
                case DO:
                    log.debug("CyviNo EasySSO (State: CyviNo): Set forwarded = true, calling doX509Filtering");
                    this.x509Component.doFilter(request, response, chain);
                    break;
                case DO_LOGGED_OUT:
                    log.debug("CyviNo EasySSO (State: CyviNo): Set forwarded = true, Logged out user detected calling doX509Filtering");
                    // For a logged-out user, X509Component receives the request wrapped with the
                    // values of the http.parameter.anonymous.name and http.parameter.logout.name
                    // properties.
                    AnonymousLogoutRequestWrapper anonymousLogoutRequestWrapper = new AnonymousLogoutRequestWrapper(
                            (HttpServletRequest) request,
                            ntlmFilterComponent.getProperty("http.parameter.anonymous.name"),
                            ntlmFilterComponent.getProperty("http.parameter.logout.name")
                    );
                    this.x509Component.doFilter(anonymousLogoutRequestWrapper, response, chain);
                    break;
                case SKIP:
                    chain.doFilter(request, response);
                    break;
                // Other decisions reach neither X509Component nor chain.doFilter here.
                default:
                    break;
            }
        }
        else{
            log.debug("CyviNo EasySSO (Fully Enabled): X.509 is disabled, delegating to default chain");
            // When X.509 is disabled, every request passes down the chain without a decision being
            // computed.
            chain.doFilter(request, response);
        }
    }

}
