/*
 * Base strategy for the fully enabled state. It sends each request on to principal-user or X.509
 * handling, drops the state machine to a lower strategy when a licence check fails or the zip is
 * removed, and runs connection tests for each computer account. State changes always go through
 * stateManager.updateState with a new strategy built from the same shared collaborators. Follow-up
 * events are sent to stateManager.getCurrentState() rather than to this instance, so a state that
 * was just replaced does not handle them. Test failures become StackTraceInfo entries, each with a
 * troubleshooting link picked by matching the exception message.
 */
package org.cyvino.easysso.ntlm.statemachine.strategy;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload2.core.FileItem;
import org.apache.log4j.Logger;
import org.cyvino.easysso.AnonymousLogoutRequestWrapper;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.PrincipalUserComponent;
import org.cyvino.easysso.TwoFactorComponent;
import org.cyvino.easysso.license.LicenceStateManager;
import org.cyvino.easysso.ntlm.NtlmFilterComponent;
import org.cyvino.easysso.ntlm.config.NTLMConfigResource;
import org.cyvino.easysso.ntlm.config.NTLMSettings;
import org.cyvino.easysso.ntlm.config.entities.ComputerAccount;
import org.cyvino.easysso.ntlm.config.entities.ComputerAccountXml;
import org.cyvino.easysso.ntlm.config.entities.NTLMConfigXml;
import org.cyvino.easysso.ntlm.jespa.InitializationException;
import org.cyvino.easysso.ntlm.jespa.JespaClassLoader;
import org.cyvino.easysso.ntlm.jespa.NTLMFileManager;
import org.cyvino.easysso.ntlm.statemachine.StateManager;
import org.cyvino.easysso.x509.X509Component;
import org.cyvino.plugins.techtimecore.api.util.StackTraceHelper;
import org.cyvino.plugins.techtimecore.api.util.StackTraceInfo;

public abstract class AbstractAllUploadedStrategy extends AbstractStateStrategy
{
    private static final Logger log = Logger.getLogger(AbstractAllUploadedStrategy.class);
    
    protected final NtlmFilterComponent ntlmFilterComponent;
    protected final X509Component x509Component;
    protected final LicenceStateManager licenceStateManager;
    protected final ApplicationInfoService applicationInfoService;
    private final PluginSettingsFactory pluginSettingsFactory;
    private final NTLMSettings ntlmSettingsComponent;
    
    /**
     * Attribute name handed to needsAuthenticationFiltering for the X.509 pass; what it marks is
     * decided there.
     */
    protected final String x509Attribute = "StateStrategy_X.509";
    private final StackTraceHelper stackTraceHelper;

    
    public AbstractAllUploadedStrategy(StateManager stateManager, JespaClassLoader jespaClassLoader, NtlmFilterComponent ntlmFilterComponent, 
            X509Component x509Component, LicenceStateManager licenceStateManager, PrincipalUserComponent principalUserComponent,
            NTLMFileManager ntlmFileManager, I18nResolver i18nResolver, ApplicationInfoService applicationInfoService,
            PluginSettingsFactory pluginSettingsFactory, NTLMSettings ntlmSettingsComponent, TwoFactorComponent twoFactorComponent,
            StackTraceHelper stackTraceHelper)
    {
        super(stateManager, jespaClassLoader, licenceStateManager, principalUserComponent, ntlmFileManager, i18nResolver, 
                applicationInfoService, twoFactorComponent);
        this.ntlmFilterComponent = ntlmFilterComponent;
        this.x509Component = x509Component;
        this.licenceStateManager = licenceStateManager;
        this.applicationInfoService = applicationInfoService;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.ntlmSettingsComponent = ntlmSettingsComponent;
        this.stackTraceHelper = stackTraceHelper;
    }

    /**
     * Replaces this strategy with a JespaCyviNoStrategy built from the same collaborators,
     * falling back to the state that waits for the library zip.
     */
    @Override
    public void zipRemoved()
    {
        //downgrade the initializationStrategy
        stateManager.updateState(new JespaCyviNoStrategy(
                stateManager, 
                jespaClassLoader, 
                ntlmFilterComponent, 
                licenceStateManager, 
                principalUserComponent,
                ntlmFileManager, 
                i18nResolver, 
                x509Component,
                applicationInfoService, 
                twoFactorComponent));
    }

    @Override
    public void handleInitializationException(InitializationException e)
    {
        // Every case goes to the current state rather than to this instance, so whichever strategy
        // the manager holds now handles the event; any type not listed is treated like a missing
        // zip.
        switch (e.getType())
        {
            case NO_LICENCE:
                stateManager.getCurrentState().jespaLicenceInvalid();
                return;
            case NO_ZIP:
                stateManager.getCurrentState().zipRemoved();
                return;
            case NO_ACCOUNT:
                stateManager.getCurrentState().noComputerAccount();
                return;
            default:
                stateManager.getCurrentState().zipRemoved();
                return;
        }

    }

    @Override
    public void zipUploaded(FileItem zip) throws IOException
    {
        // A null or empty upload is ignored, so the state stays as it is.
        if (zip != null && zip.getSize() > 0)
        {
            // Only a successful processJespaLibrary leads to packaging and reloading; a false
            // result changes nothing.
            if (ntlmFileManager.processJespaLibrary(zip))
            {
                ntlmFileManager.packageLicenceIntoJar();
                //reset the jespa classloader
                jespaClassLoader.resetJespaReloadTimestamp();
                jespaClassLoader.reloadLibraryFromJar();

                stateManager.getCurrentState().checkJespaLicence();
            }
        }
    }

    @Override
    public void checkCyviNoLicence()
    {
        // A failing product licence drops this state to JespaZipStrategy; a valid one leaves the
        // state unchanged.
        if (!licenceStateManager.validateCyviNoLicence())
        {
            stateManager.updateState(new JespaZipStrategy(
                    stateManager, 
                    jespaClassLoader, 
                    ntlmFilterComponent, 
                    licenceStateManager, 
                    principalUserComponent, 
                    ntlmFileManager, 
                    i18nResolver, 
                    x509Component, 
                    applicationInfoService, 
                    twoFactorComponent));
        }
    }

    @Override
    public void checkJespaLicence()
    {
        // A failing library licence drops this state to CyviNoZipStrategy; a valid one changes
        // nothing.
        if (!licenceStateManager.validateJespaLicence())
        {
            stateManager.updateState(new CyviNoZipStrategy(
                    stateManager,
                    jespaClassLoader,
                    ntlmFilterComponent, 
                    licenceStateManager, 
                    principalUserComponent,
                    ntlmFileManager, 
                    i18nResolver,
                    x509Component, 
                    applicationInfoService, 
                    twoFactorComponent));
        }
    }

    @Override
    public void timedCyviNoLicenceCheck()
    {
        long currTime = System.currentTimeMillis();
        // Limits validation to at most once per 10,000 ms. With the last check at 1,000 and now at
        // 8,000, the gap is 7,000 and nothing runs; at 12,000 the gap is 11,000 and the check
        // fires. The timestamp is written after the check, even if the check replaced the
        // strategy.
        if (currTime - lastCyviNoLicenceCheck > 10000)
        {
            stateManager.getCurrentState().checkCyviNoLicence();
            lastCyviNoLicenceCheck=currTime;
        }
    }
    
    @Override
    public void doPrincipalFiltering(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException
    {
        // The casts assume an HTTP request and response; any other type throws ClassCastException.
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;
        //force a check of the licence
        //This will cause a fallback to another state if necessary.
        stateManager.getCurrentState().timedCyviNoLicenceCheck();

        // Runs after the throttled check even if that check just changed the state. The chain is
        // handed to processPrincipalUser rather than invoked here.
        this.principalUserComponent.processPrincipalUser(httpServletRequest, httpServletResponse, chain);
        return;
    }
    
    @Override
    public void doX509Filtering(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
    {
        if (x509Component.isX509Enabled())
        {
            // needsAuthenticationFiltering picks DO, DO_LOGGED_OUT or SKIP for this request. Any
            // other result returns without calling the chain, so the request goes no further from
            // here.
            switch (needsAuthenticationFiltering(request,x509Attribute, true))
            {
                case DO:
                    log.debug("CyviNo EasySSO (Fully Enabled): Set forwarded = true, calling doX509Filtering");
                    x509Component.doFilter(request, response, chain);
                    return;
                //Do the x509 filtering but this time pass along a AnonymousLogoutRequestWrapper so that when the user clicks on a link 
                //with ?logout in the URL, it proceeds to this component.
                case DO_LOGGED_OUT:
                    log.debug("CyviNo EasySSO (Fully Enabled): Set forwarded = true, Logged out user detected calling doX509Filtering");
                    // The wrapper gets the anonymous and logout parameter names from the
                    // ntlmFilterComponent properties, not hard-coded names.
                    AnonymousLogoutRequestWrapper anonymousLogoutRequestWrapper = new AnonymousLogoutRequestWrapper((HttpServletRequest)request, ntlmFilterComponent.getProperty("http.parameter.anonymous.name"), ntlmFilterComponent.getProperty("http.parameter.logout.name"));
                    x509Component.doFilter(anonymousLogoutRequestWrapper, response, chain);
                    return;
                case SKIP:
                    // SKIP passes the unchanged request straight to the rest of the chain.
                    chain.doFilter(request, response);
                    return;
                default:
                    return;
            }
        }
        else
        {
            //Skip this filter, x509 is disabled
            log.debug("CyviNo EasySSO (Fully Enabled): X.509 is disabled, delegating to default chain");
            chain.doFilter(request, response);
            return;
        }        
    }

    /**
     * Reads the optional additional parameters from plugin settings scoped by the application's
     * config key, then tests every account in the submitted config. Whatever get returns, null
     * included, is passed on unchanged; a stored value that is not a String would fail the cast.
     */
    @Override
	public List<StackTraceInfo> getTestConnectionErrors(NTLMConfigXml ntlmConfigXml)
	{
		//instantiate the plugin settings
		PluginSettings pluginSettings = new NTLMConfigResource.InnerPluginSettings(pluginSettingsFactory, applicationInfoService.getConfigKey());
		//retrieve the additional parameters (if they are present)
    	String additionalParameters = (String)pluginSettings.get(".additionalParameters");
	    //returns the StackTraceInfo's for any errors that occur in the collectTestConnectionErrors method
	    return collectTestConnectionErrors(ntlmConfigXml, additionalParameters);
	}
    
    /**
     * Each key holds a class-name prefix, so it matches only a message that contains that exact
     * text, such as a message built from another exception's string form.
     */
    private static final Map<String,String> exceptionUrlMap = new HashMap<String, String>();
    static {
    	exceptionUrlMap.put("jespa.util.NtException: The SAM database on the Windows NT Server does not have a computer account for this workstation trust relationship", 
    			"https://docs.vendor.example/space/EasySSO/6390333/EasySSO+NTLM+failure+due+to+non-existent+computer+account");
    	exceptionUrlMap.put("jespa.util.NtException: Access is denied.",
                "https://docs.vendor.example/space/EasySSO/6521473/EasySSO+NTLM+failure+due+to+wrong+password+for+computer+account");
    	exceptionUrlMap.put("java.net.SocketTimeoutException: Receive timed out", 
    			"https://docs.vendor.example/space/EasySSO/6423130/EasySSO+NTLM+domain.netbios.name+failure+due+to+DNS+connection+timeout");
    	exceptionUrlMap.put("java.net.SocketTimeoutException: connect timed out", 
    			"https://docs.vendor.example/space/EasySSO/6521381/EasySSO+NTLM+domain.netbios.name+failure+due+to+portmapper+connection+timeout");
    }


    /**
     * Tests each account on its own and adds one StackTraceInfo per failing account. An account
     * that passes adds nothing, so an empty list means every test succeeded, and an empty account
     * list also returns an empty list.
     */
    public List<StackTraceInfo> collectTestConnectionErrors(NTLMConfigXml ntlmConfigXml, String additionalParameters)
    {
        List<StackTraceInfo> result = new ArrayList<>();

        for (ComputerAccountXml computerAccountXml : ntlmConfigXml.getComputerAccountXmls())
        {
            try
            {
                // A null password is taken from the stored computer account with the same ID, so
                // an existing account can be tested without resending its password.
                String effectivePassword = computerAccountXml.getPassword();
                //If the password is null then look up the existing computerAccount
                if (effectivePassword == null)
                {
                    ComputerAccount existingAccount = ntlmSettingsComponent.getComputerAccount(computerAccountXml.getId());
                    if (existingAccount != null)
                    {
                       effectivePassword = existingAccount.getPassword();          
                    }
                    else
                    {
                        // Thrown inside the try, so the generic catch reports it as an unknown
                        // error for this account only and the loop moves on to the next account.
                        throw new IllegalArgumentException(MessageFormat.format("Attempted to test connection on an existing computer account based on ID {0}, but no computer account exists with that ID", computerAccountXml.getId()));
                    }
                }
                // A failure shows up as an exception: ClassNotFoundException and
                // InvocationTargetException get their own message keys, and everything else gets
                // the generic one.
                stateManager.testConnection(ntlmConfigXml.getDomain(), computerAccountXml.getUsername(), effectivePassword, additionalParameters);
            }
            catch (ClassNotFoundException e)
            {
                result.add(stackTraceHelper.getStackTraceInfo(e, "easysso.admin.test.error.class.not.found", getUrlForException(e), false));
            }
            catch (InvocationTargetException e)
            {
                // Unwraps the reflection wrapper so the report shows the exception thrown by the
                // tested code, falling back to the wrapper when it has no cause. This case always
                // uses a fixed page plus an extra "jespa" argument instead of the message lookup.
                Throwable cause = (e.getCause() != null) ? e.getCause() : e;

                result.add(stackTraceHelper.getStackTraceInfo(cause, "easysso.admin.test.error.jespa",
                       "https://docs.vendor.example/space/EasySSO/6423143/EasySSO+NTLM+domain.netbios.name+failure+to+locate+Domain+Controller+records", "jespa", false));
            }
            catch (Exception e)
            {
                // Must stay the last catch: Java rejects a narrower catch placed after this
                // broader one.
                result.add(stackTraceHelper.getStackTraceInfo(e, "easysso.admin.test.error.unknown", getUrlForException(e), false));
            }
        }
        
        return result;
        
    }
    
    //Maps known exception messages to a troubleshooting page, falling back to the general one
    public String getUrlForException(Exception e)
    { 
    	// Returns the first entry whose key appears anywhere in the message. For example, "x:
    	// java.net.SocketTimeoutException: Receive timed out" contains the receive-timeout key and
    	// gets its page. A null message, or no match, gets the general page.
    	String exceptionMessage = e.getMessage();
    	for (Map.Entry <String, String> entry : exceptionUrlMap.entrySet())
    	{
    		if ((exceptionMessage != null) && (exceptionMessage.contains(entry.getKey())))
    		{
    		    return entry.getValue();
    	    }
    	}
    	return "https://docs.vendor.example/space/EasySSO/6423119/EasySSO+NTLM+Configuration+Troubleshooting";
    } 
    

}
