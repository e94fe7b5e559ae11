/*
 * Supplies the behaviour that states of the SSO state machine share. Request filtering passes
 * requests straight down the chain, upload and licence events re-dispatch to whatever state the
 * StateManager currently holds, and state-specific callbacks are empty for subclasses to override.
 * Follow-up steps call stateManager.getCurrentState() instead of acting on this, so a transition
 * made partway through a handler makes the remaining steps run in the new state. The static
 * licence-check timestamp is shared by every instance, so throttling survives state changes.
 * needsAuthenticationFiltering records its decision on the request, so a second pass through the
 * filter is skipped.
 */
package org.cyvino.easysso.ntlm.statemachine.strategy;

import com.atlassian.sal.api.message.I18nResolver;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload2.core.FileItem;
import org.apache.log4j.Logger;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.PrincipalUserComponent;
import org.cyvino.easysso.TwoFactorComponent;
import org.cyvino.easysso.filter.FilterTools;
import org.cyvino.easysso.license.LicenceStateManager;
import org.cyvino.easysso.ntlm.config.entities.NTLMConfigXml;
import org.cyvino.easysso.ntlm.jespa.InitializationException;
import org.cyvino.easysso.ntlm.jespa.JespaClassLoader;
import org.cyvino.easysso.ntlm.jespa.NTLMFileManager;
import org.cyvino.easysso.ntlm.jespa.NTLMFileNotFoundException;
import org.cyvino.easysso.ntlm.statemachine.StateManager;
import org.cyvino.plugins.techtimecore.api.util.StackTraceInfo;

public abstract class AbstractStateStrategy implements StateStrategy
{
    private static final Logger log = Logger.getLogger(AbstractStateStrategy.class);

    /**
     * Holds the current state; every follow-up event in this class is routed through it, not
     * through this instance.
     */
    protected final StateManager stateManager;
    protected final JespaClassLoader jespaClassLoader;
    protected final LicenceStateManager licenceStateManager;
    protected final PrincipalUserComponent principalUserComponent;
    protected final NTLMFileManager ntlmFileManager;
    protected final I18nResolver i18nResolver;
    protected final ApplicationInfoService applicationInfoService;
    protected final TwoFactorComponent twoFactorComponent;

    /**
     * Set when the class loads, so the first licence check runs only once a call arrives more than
     * 10 seconds after loading; as a static it is shared by all strategy instances.
     */
    protected static long lastCyviNoLicenceCheck = System.currentTimeMillis();

    public AbstractStateStrategy(StateManager stateManager, JespaClassLoader jespaClassLoader, LicenceStateManager licenceStateManager, PrincipalUserComponent principalUserComponent, NTLMFileManager ntlmFileManager, I18nResolver i18nResolver, ApplicationInfoService applicationInfoService, TwoFactorComponent twoFactorComponent)
    {
        this.stateManager = stateManager;
        this.jespaClassLoader = jespaClassLoader;
        this.licenceStateManager = licenceStateManager;
        this.principalUserComponent = principalUserComponent;
        this.ntlmFileManager = ntlmFileManager;
        this.i18nResolver = i18nResolver;
        this.applicationInfoService = applicationInfoService;
        this.twoFactorComponent = twoFactorComponent;
    }

    @Override
    public void doNTLMFiltering(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException
    {
        // Goes through the current state so that a state overriding timedCyviNoLicenceCheck
        // applies its own rule; the request is then passed on unchanged.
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
    public void doPrincipalFiltering(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException
    {
        stateManager.getCurrentState().timedCyviNoLicenceCheck();
        chain.doFilter(request, response);
    }

    @Override
    public boolean needsFiltering(final HttpServletRequest hreq)
    {
        stateManager.getCurrentState().timedCyviNoLicenceCheck();
        // States using this default never ask for authentication filtering.
        return false;
    }

    @Override
    public void timedCyviNoLicenceCheck()
    {
        final long currTime = System.currentTimeMillis();
        // Example: last check at 1000 ms and now 11001 ms gives 10001 > 10000, so the check runs
        // and the timestamp becomes 11001; a gap of exactly 10000 ms does not trigger it.
        if (currTime - lastCyviNoLicenceCheck > 10000L)
        {
            // The timestamp is updated only after the check returns, so if checkCyviNoLicence
            // throws, the next call tries again.
            stateManager.getCurrentState().checkCyviNoLicence();
            lastCyviNoLicenceCheck = currTime;
        }
    }

    @Override
    public void zipUploaded(final FileItem zip) throws IOException
    {
        // Short-circuit order means a null or empty upload is ignored without calling the file
        // manager, and a rejected library leaves the state unchanged.
        if (zip != null && zip.getSize() > 0 && ntlmFileManager.processJespaLibrary(zip))
        {
            // The transition happens first, so the licence check below is dispatched to the state
            // that zipValid selected. The packaging result is ignored here, unlike in
            // licenceUploaded.
            stateManager.getCurrentState().zipValid();
            ntlmFileManager.packageLicenceIntoJar();

            // reset library after licence packaged in
            jespaClassLoader.resetJespaReloadTimestamp();
            // The jar must already contain the licence when the library is reloaded from it, so
            // packaging has to come before this reload.
            jespaClassLoader.reloadLibraryFromJar();

            stateManager.getCurrentState().checkJespaLicence();
        }
    }

    /**
     * Does nothing by default; checkLibrary calls this on the current state when the library file
     * is missing.
     */
    @Override
    public void zipRemoved()
    {}

    @Override
    public void licenceUploaded(final FileItem licence) throws IOException
    {
        // Uses the same guard as zipUploaded: null or empty licence files are ignored and a
        // rejected upload changes nothing.
        if (licence != null && licence.getSize() > 0 && ntlmFileManager.processJespaLicenceUpload(licence))
        {
            //try and package licence into Jar & reset classLoader if successful, & check licence anyway
            if (ntlmFileManager.packageLicenceIntoJar())
            {
                // reset library after licence packaged in
                jespaClassLoader.resetJespaReloadTimestamp();
                jespaClassLoader.reloadLibraryFromJar();
            }
            stateManager.getCurrentState().checkJespaLicence();
        }
    }

    @Override
    public void checkCyviNoLicence()
    {
        // The validation result chooses the callback; both callbacks are stubs here, so a
        // transition happens only in a state that overrides them.
        if (licenceStateManager.validateCyviNoLicence())
        {
            stateManager.getCurrentState().cyvinoLicenceValid();
        }
        else
        {
            stateManager.getCurrentState().cyvinoLicenceInvalid();
        }
    }

    @Override
    public void checkJespaLicence()
    {
        if (licenceStateManager.validateJespaLicence())
        {
            stateManager.getCurrentState().jespaLicenceValid();
        }
        else
        {
            stateManager.getCurrentState().jespaLicenceInvalid();
        }
    }

    @Override
    public void heartBeat()
    {
        // The base state only logs; FullyEnabledStrategy overrides this to refresh the node
        // status.
        log.debug("Heartbeat received, but not in fully enabled state");
    }

    @Override
    public void settingsUpdated()
    {

        try
        {
            // Initialisation failures are handed to the current state's handler, which here is a
            // no-op, so they are absorbed.
            initServices();
        }
        catch (InitializationException ex)
        {
            stateManager.getCurrentState().handleInitializationException(ex);
        }
    }

    @Override
    public void zipValid()
    {
        //stub
    }

    @Override
    public void jespaLicenceValid()
    {
        // stub
    }

    @Override
    public void jespaLicenceInvalid()
    {
        // stub
    }

    @Override
    public void cyvinoLicenceValid()
    {
        // stub
    }

    @Override
    public void cyvinoLicenceInvalid()
    {
        // stub
    }

    @Override
    public Map<String, Object> getLicenceDetails()
    {
        return licenceStateManager.getLicenseDetails();
    }

    @Override
    public void doPasswordScriptResponse(final HttpServletResponse response)
    {
        try
        {
            // On a missing file the client gets a 404 carrying the exception message. If sending
            // that error fails, it is only logged, and the library and licence are re-checked
            // either way so the state reflects the missing file.
            ntlmFileManager.writePasswordScript(response);
        }
        catch (NTLMFileNotFoundException e)
        {
            try
            {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
            }
            catch (IOException e1)
            {
                log.error("While sending HTTP error", e1);
            }
            stateManager.getCurrentState().checkLibrary();
            stateManager.getCurrentState().checkJespaLicence();
        }
    }

    @Override
    public String getDocumentationLink()
    {
        try
        {
            // Same recovery as doPasswordScriptResponse, but the caller gets localised fallback
            // text instead of a link.
            return ntlmFileManager.getDocumentationLink();
        }
        catch (NTLMFileNotFoundException e)
        {
            stateManager.getCurrentState().checkLibrary();
            stateManager.getCurrentState().checkJespaLicence();
            return i18nResolver.getText("easysso.admin.state.NO_DOCUMENTATION.title");
        }
    }

    @Override
    public void doDocumentationResponse(final HttpServletResponse response)
    {
        try
        {
            ntlmFileManager.writeDocumentation(response);
        }
        catch (NTLMFileNotFoundException e)
        {
            try
            {
                // Uses a fixed message rather than the exception text; an IOException from
                // sendError is swallowed without logging before the state re-check.
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "CyviNo EasySSO: Documentation not available");
            }
            catch (IOException e1)
            {}
            stateManager.getCurrentState().checkLibrary();
            stateManager.getCurrentState().checkJespaLicence();
        }
    }

    @Override
    public String getJespaEULA()
    {
        try
        {
            return ntlmFileManager.getJespaEULA();
        }
        catch (NTLMFileNotFoundException e)
        {
            stateManager.getCurrentState().checkLibrary();
            stateManager.getCurrentState().checkJespaLicence();
            return i18nResolver.getText("easysso.admin.state.NO_EULA");
        }
    }

    @Override
    public String getPasswordScriptLink()
    {
        try
        {
            return ntlmFileManager.getPasswordScriptLink();
        }
        catch (NTLMFileNotFoundException e)
        {
            stateManager.getCurrentState().checkLibrary();
            stateManager.getCurrentState().checkJespaLicence();
            return i18nResolver.getText("easysso.admin.state.NO_PASSWORDSCRIPT.title");
        }
    }

    @Override
    public void checkLibrary()
    {
        // Turns the presence of the library file into zipRemoved or zipValid on the current state,
        // so the state can follow a file that appeared or vanished.
        if (!ntlmFileManager.libraryExists())
        {
            stateManager.getCurrentState().zipRemoved();
        }
        else
        {
            stateManager.getCurrentState().zipValid();
        }
    }

    /**
     * Decides whether a request gets authentication filtering and remembers the decision on the
     * request. The first visit marks the request with repeatAttribute, and any later visit that
     * sees the mark returns SKIP as an internal forward. On a first visit, a decision already
     * stored under FilterTools.ATTRIBUTE is reused, except DO_LOGGED_OUT, which becomes SKIP.
     * Otherwise the session decides: a logged-out marker gives DO_LOGGED_OUT, a logged-in marker
     * with doSkipIfLoggedIn gives SKIP, and anything else gives DO, each also stored on the
     * request.
     */
    protected FilterTools.Action needsAuthenticationFiltering(final ServletRequest request, final String repeatAttribute, final boolean doSkipIfLoggedIn)
    {
        // The mark is keyed by the caller's attribute name, while the stored action under
        // FilterTools.ATTRIBUTE is a single shared key.
        if (!Boolean.TRUE.equals(request.getAttribute(repeatAttribute)))
        {
            request.setAttribute(repeatAttribute, Boolean.TRUE);

            try
            {
                final Object filterActionObj = request.getAttribute(FilterTools.ATTRIBUTE);
                if (filterActionObj != null)
                {
                    final FilterTools.Action filterAction = (FilterTools.Action) filterActionObj;
                    if (!filterAction.equals(FilterTools.Action.DO_LOGGED_OUT))
                    {
                        return filterAction;
                    }

                    // If user was logged out do not progress to NTLM
                    return FilterTools.Action.SKIP;
                }
            }
            catch (ClassCastException e)
            {
                // An attribute of the wrong type is only logged, and the decision is then
                // recomputed from the session below.
                log.warn("FilterAction attribute wrong type", e);
            }

            stateManager.getCurrentState().timedCyviNoLicenceCheck();
            final HttpServletRequest httpServletRequest = (HttpServletRequest) request;
            // getSession(false) returns null rather than creating a session, so requests without a
            // session always end as DO.
            final HttpSession session = httpServletRequest.getSession(false);

            // The logged-out marker is checked first, so a session carrying both markers gets
            // DO_LOGGED_OUT.
            if (session != null && session.getAttribute(applicationInfoService.getLoggedOutKeyAttribute()) != null)
            {
                request.setAttribute(FilterTools.ATTRIBUTE, FilterTools.Action.DO_LOGGED_OUT);
                return FilterTools.Action.DO_LOGGED_OUT;
            }

            if (doSkipIfLoggedIn && session != null && session.getAttribute(applicationInfoService.getLoggedInKeyAttribute()) != null)
            {
                request.setAttribute(FilterTools.ATTRIBUTE, FilterTools.Action.SKIP);
                return FilterTools.Action.SKIP;
            }

            request.setAttribute(FilterTools.ATTRIBUTE, FilterTools.Action.DO);
            return FilterTools.Action.DO;
        }
        else
        {
            log.debug("CyviNo EasySSO: Internal forward detected");
            return FilterTools.Action.SKIP;
        }
    }

    @Override
    public void handleInitializationException(InitializationException e)
    {
        //no-op
    }

    @Override
    public void initServices() throws InitializationException
    {
        twoFactorComponent.init();
    }

    @Override
    public void noComputerAccount()
    {
        //no-op
    }

    @Override
    public List<StackTraceInfo> getTestConnectionErrors(NTLMConfigXml ntlmConfigXml)
    {
        // Reports one entry: the localised title for this state's key. For example,
        // ConfigureStrategy yields the text for "easysso.admin.state.NEEDS_CONFIGURING.title".
        return Collections.singletonList(new StackTraceInfo(i18nResolver.getText(getConfigRequiredAsHTML() + ".title")));
    }
}
