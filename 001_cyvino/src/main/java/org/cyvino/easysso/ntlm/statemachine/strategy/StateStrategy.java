/*
 * Declares the contract every state of the state machine implements: request-filtering entry
 * points, display lookups, and event methods that implementations answer by replacing the current
 * strategy in StateManager. The nested Type enum names each state and converts to and from a
 * string key. The string constants are message keys rather than text, and the
 * implementations return them unchanged from getConfigRequiredAsHTML.
 */
package org.cyvino.easysso.ntlm.statemachine.strategy;

import com.atlassian.velocity.htmlsafe.HtmlSafe;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload2.core.FileItem;
import org.cyvino.easysso.ntlm.config.entities.NTLMConfigXml;
import org.cyvino.easysso.ntlm.jespa.InitializationException;
import org.cyvino.plugins.techtimecore.api.util.StackTraceInfo;

/**
 * A strategy object for representing the current state and performing the state tasks required.
 *
 */
public interface StateStrategy
{
    /**
     * ZIP_CONFIG is returned by CyviNoStrategy and JespaCyviNoStrategy.
     */
    String ZIP_CONFIG = "easysso.admin.state.ZIP_CONFIG";
    /**
     * CYVINO_CONFIG is returned by JespaZipStrategy.
     */
    String CYVINO_CONFIG = "easysso.admin.state.CYVINO_CONFIG";
    String JESPA_CONFIG = "easysso.admin.state.JESPA_CONFIG";
    String FULLY_ENABLED = "easysso.admin.state.FULLY_ENABLED";
    String NO_DOCUMENTATION = "easysso.admin.state.NO_DOCUMENTATION.title";
    String NO_PASSWORDSCRIPT = "easysso.admin.state.NO_PASSWORDSCRIPT.title";
    String NO_EULA = "easysso.admin.state.NO_EULA";
    String NEEDS_CONFIGURING = "easysso.admin.state.NEEDS_CONFIGURING";
    /**
     * ZIP_CYVINO_CONFIG is reported by both NothingStrategy and JespaStrategy.
     */
    String ZIP_CYVINO_CONFIG = "easysso.admin.state.ZIP_CYVINO_CONFIG";

    void doNTLMFiltering(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException;

    void doX509Filtering(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException;

    void doPrincipalFiltering(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException;

    boolean needsFiltering(HttpServletRequest httpServletRequest);

    /**
     * Declaration order fixes ordinal(), so reordering the constants changes ordinal values and
     * compareTo results.
     */
    enum Type
    {
        NOTHING,
        ZIP,
        CYVINO,
        CYVINO_ZIP,
        JESPA_ZIP,
        JESPA,
        JESPA_CYVINO,
        FULLY_ENABLED,
        NEEDS_CONFIGURING; // requires the administrator to configure something to be functional

        public String getKey()
        {
            // The key is exactly the constant name, for example JESPA_ZIP.
            return this.name();
        }

        public static Type getStateType(String key)
        {
            // Upper-cases the key before lookup, so jespa_zip and JESPA_ZIP both give JESPA_ZIP.
            // An unknown name throws IllegalArgumentException, and a null key throws
            // NullPointerException.
            return Type.valueOf(key.toUpperCase());
        }
    }

    Type getStateType();

    @HtmlSafe
    String getConfigRequiredAsHTML();

    @HtmlSafe
    String getDocumentationLink();

    @HtmlSafe
    String getPasswordScriptLink();

    @HtmlSafe
    String getJespaEULA();

    void doDocumentationResponse(HttpServletResponse httpServletResponse);

    void doPasswordScriptResponse(HttpServletResponse httpServletResponse);

    void noComputerAccount();

    void zipRemoved();

    void checkCyviNoLicence();

    void checkJespaLicence();

    void settingsUpdated();

    void zipUploaded(FileItem zipFile) throws IOException;

    void licenceUploaded(FileItem licenceFile) throws IOException;

    void heartBeat();

    /**
     * The implementations run checkCyviNoLicence at most once per 10000 ms.
     */
    void timedCyviNoLicenceCheck();

    /**
     * @return A map of the licence details
     */
    @HtmlSafe
    Map<String, Object> getLicenceDetails();

    /**
     * Each implementation overrides only the events that lead out of its state. It either
     * passes a new strategy to StateManager.updateState or calls updateStateToConfigure(true).
     */
    void zipValid();

    void jespaLicenceValid();

    void jespaLicenceInvalid();

    void cyvinoLicenceValid();

    void cyvinoLicenceInvalid();

    void checkLibrary();


    void handleInitializationException(InitializationException ex);

    void initServices() throws InitializationException;

    List<StackTraceInfo> getTestConnectionErrors(NTLMConfigXml ntlmConfig);
}
