/*
 * Defines the state-machine strategy for when the Jespa zip is present and the CyviNo licence is
 * treated as valid. Its event methods hand a newly built successor strategy, or the configure
 * state, to the shared StateManager: CyviNoStrategy when the zip goes, ZipStrategy when the
 * CyviNo licence fails, and configure when a Jespa licence becomes valid. For requests,
 * principal filtering runs a CyviNo licence recheck at most once every ten seconds and then
 * delegates to the principal user component. X.509 filtering either filters the request, filters a
 * logged-out wrapper, or passes the request straight down the chain.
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
 * The CyviNoZipStrategy represents the strategy to be used when both the zip file and the CyviNo licence
 * are valid.
 *
 */
public class CyviNoZipStrategy extends AbstractStateStrategy {
    /**
     * Kept here rather than handed to the superclass because it is needed to build successor
     * strategies and to read the anonymous and logout parameter names during X.509 filtering.
     */
    private final NtlmFilterComponent ntlmFilterComponent;
    protected final X509Component x509Component;
    protected final ApplicationInfoService applicationInfoService;
    /**
     * Request attribute name used when deciding on X.509 filtering
     */
    protected final String x509Attribute = "StateStrategy_X.509";
    private static final Logger log = Logger.getLogger(CyviNoZipStrategy.class);

    /**
     * Instantiates a new CyviNo zip strategy.
     *
     * @param stateManager          Supplies state used to determine if a state change is required.
     * @param jespaClassLoader      Provides a new Jespa Class Loader that load Jespa from the zip file.
     * @param ntlmFilterComponent   Handles provision the chain filter.
     * @param licenceStateManager   Provides licence storage for JIRA.
     */
    public CyviNoZipStrategy(StateManager stateManager, JespaClassLoader jespaClassLoader, NtlmFilterComponent ntlmFilterComponent, LicenceStateManager licenceStateManager, PrincipalUserComponent principalUserComponent, NTLMFileManager ntlmFileManager, I18nResolver i18nResolver, X509Component x509Component, ApplicationInfoService applicationInfoService, TwoFactorComponent twoFactorComponent) {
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
        return Type.CYVINO_ZIP;
    }

    /**
     * Get the configuration information required by this strategy
     *
     * @return i18n key of the required configuration
     */
    @Override
    public String getConfigRequiredAsHTML() {
        // The key asks for Jespa configuration; the CyviNo licence is the one this state already
        // treats as valid.
        return "easysso.admin.state.JESPA_CONFIG";
    }

    /**
     * Perform local, strategy-specific tasks when the state machine detects zip removed
     */
    @Override
    public void zipRemoved() {
        // Losing the zip leaves the CyviNo licence standing, so control moves to
        // CyviNoStrategy built from the same collaborators; this instance stops being current
        // afterwards.
        stateManager.updateState(new CyviNoStrategy(stateManager, jespaClassLoader, ntlmFilterComponent, licenceStateManager, principalUserComponent, ntlmFileManager, i18nResolver, x509Component, applicationInfoService, twoFactorComponent));
    }

    /**
     * Perform local, strategy-specific tasks when the state machine detects a JESPA licence is valid
     * ie Switch to the configure state.
     */
    @Override
    public void jespaLicenceValid() {
        // A valid Jespa licence on top of the CyviNo one moves straight to the configure state
        // instead of to another zip strategy; StateManager decides what the true flag does.
        stateManager.updateStateToConfigure(true);
    }

    /**
     * Perform local, strategy-specific tasks when the state machine detects a CyviNo licence is invalid
     * ie Switch to a zip state
     */
    @Override
    public void cyvinoLicenceInvalid() {
        // The zip is still present but the CyviNo licence no longer holds, so the machine falls
        // back to ZipStrategy with the same collaborators.
        stateManager.updateState(new ZipStrategy(stateManager, jespaClassLoader, ntlmFilterComponent, licenceStateManager, principalUserComponent, ntlmFileManager, i18nResolver, x509Component, applicationInfoService, twoFactorComponent));
    }

    /**
     * If the number of milliseconds since the last perform CyviNo licence check exceeds a pre-determined
     * threshold, check the CyviNo licence of the current state
     */
     @Override
    public void timedCyviNoLicenceCheck() {
        // Example: if the last check ran at 1,000 ms and now is 11,500 ms, the gap of 10,500
        // exceeds 10,000 and a check runs; at exactly 11,000 ms the gap equals the threshold and
        // nothing happens.
        long currTime = System.currentTimeMillis();

        //Check every 10 seconds
        if (currTime - lastCyviNoLicenceCheck > 10000) {
            // The check is invoked on whichever strategy StateManager currently holds, not
            // necessarily this instance.
            stateManager.getCurrentState().checkCyviNoLicence();
            // The timestamp advances only after the check returns, so an exception from the check
            // leaves it unchanged and the next call tries again.
            lastCyviNoLicenceCheck = currTime;
        }
    }

    /**
     * Runs the timed CyviNo licence check, then hands the request to the principal user component.
     */
    @Override
    public void doPrincipalFiltering(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        // Both casts assume an HTTP request and response; any other servlet type fails here with a
        // ClassCastException before any licence work.
        final HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        final HttpServletResponse httpServletResponse = (HttpServletResponse) response;

        // Runs on every request before principal handling; the ten-second window keeps most
        // requests from performing the actual licence check.
        stateManager.getCurrentState().timedCyviNoLicenceCheck();

        // Whether the chain continues from here is up to the principal user component.
        principalUserComponent.processPrincipalUser(httpServletRequest, httpServletResponse, chain);
    }

    /*
     * Filter through X.509 when it is enabled and the request needs it, otherwise continue the chain.
     * @param request
     * @param response
     * @param chain
     * @throws java.io.IOException
     * @throws jakarta.servlet.ServletException
     */
    @Override
    public void doX509Filtering(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        if(x509Component.isX509Enabled()) {

            // The inherited needsAuthenticationFiltering decides, keyed by the x509Attribute
            // request attribute name with true as its flag; its result picks one of the paths
            // below.
            switch (needsAuthenticationFiltering(request, x509Attribute, true)) {
                case DO:
                    log.debug("CyviNo EasySSO (Fully Enabled): Set forwarded = true, calling doX509Filtering");
                    x509Component.doFilter(request, response, chain);
                    break;
                case DO_LOGGED_OUT:
                    log.debug("CyviNo EasySSO (Fully Enabled): Set forwarded = true, Logged out user detected calling doX509Filtering");

                    // The X.509 filter receives a wrapper built from the anonymous and logout
                    // parameter names configured on the NTLM filter component instead of the raw
                    // request; the response and chain stay the same.
                    AnonymousLogoutRequestWrapper anonymousLogoutRequestWrapper =
                            new AnonymousLogoutRequestWrapper((HttpServletRequest) request,
                                    ntlmFilterComponent.getProperty("http.parameter.anonymous.name"),
                                    ntlmFilterComponent.getProperty("http.parameter.logout.name"));

                    x509Component.doFilter(anonymousLogoutRequestWrapper, response, chain);
                    break;
                case SKIP:
                    chain.doFilter(request, response);
                    break;
                // Any other decision neither filters nor continues the chain, so the request goes
                // no further down the filter chain.
                default:
                    break;
            }
        } else {
            log.debug("CyviNo EasySSO (Fully Enabled): X.509 is disabled, delegating to default chain");
            chain.doFilter(request, response);
        }
    }
}
