/*
 * Renders the plugin's admin pages. After an admin check, doGet fills one model with application
 * facts, links and one-time session messages, then picks a Velocity template from the path left
 * after stripping the admin servlet prefix. The advanced, SAML and NTLM branches add their own
 * values, drawing on the state manager, the Bitbucket helper, the troubleshooting log lookup and
 * the NTLM filter. Documentation links come from plugin parameters that the constructor reads once
 * into static fields.
 */
package org.cyvino.easysso;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.templaterenderer.TemplateRenderer;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;
import org.ietf.jgss.GSSManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ntlm.BitbucketHelperComponent;
import org.cyvino.easysso.ntlm.NtlmFilterComponent;
import org.cyvino.easysso.ntlm.statemachine.StateManager;
import org.cyvino.easysso.ntlm.statemachine.strategy.StateStrategy;
import org.cyvino.easysso.troubleshooting.ServletHelper;
import org.cyvino.easysso.troubleshooting.TroubleshootingComponent;
import org.cyvino.easysso.troubleshooting.TroubleshootingItem;

@Component
public class PluginAdminServlet extends HttpServlet {

    private static final Logger log = Logger.getLogger(PluginAdminServlet.class);
    private final TemplateRenderer renderer;
    private final I18nResolver i18nResolver;
    private final ApplicationInfoService applicationInfoService;
    private final XsrfTokenAccessor xsrfTokenAccessor;
    private final ServletHelper servletHelper;
    private final BitbucketHelperComponent bitbucketHelperComponent;
    private final TroubleshootingComponent troubleshootingComponent;
    private final StateManager stateManager;
    private static String getStartedUrl = "";
    /**
     * Static, so every instance shares whatever the last constructed instance found; it stays
     * empty when no plugin key matches, and the page links are then the base URL alone.
     */
    private static String documentationURL = "";
    private final NtlmFilterComponent ntlmFilterComponent;


    @Autowired
    public PluginAdminServlet(TemplateRenderer renderer, StateManager stateManager, I18nResolver i18nResolver,
                              PluginAccessor pluginAccessor, XsrfTokenAccessor xsrfTokenAccessor,
                              ApplicationInfoService applicationInfoService, BitbucketHelperComponent bitbucketHelperComponent,
                              ServletHelper servletHelper, TroubleshootingComponent troubleshootingComponent, NtlmFilterComponent ntlmFilterComponent) {
        this.renderer = renderer;
        this.stateManager = stateManager;
        this.i18nResolver = i18nResolver;
        this.applicationInfoService = applicationInfoService;
        this.xsrfTokenAccessor = xsrfTokenAccessor;
        this.servletHelper = servletHelper;
        this.bitbucketHelperComponent = bitbucketHelperComponent;
        this.troubleshootingComponent = troubleshootingComponent;
        this.ntlmFilterComponent = ntlmFilterComponent;

        // Scans installed plugins for the EasySSO key of any of the five listed products; if
        // several match, the last one iterated supplies the values.
        Collection<Plugin> plugins = pluginAccessor.getPlugins();
        Pattern pattern = Pattern.compile("org\\.cyvino\\.(jira|confluence|bamboo|bitbucket|fecru)\\.plugins\\.easysso");

        for (Plugin p : plugins) {
            if (pattern.matcher(p.getKey()).matches())  {
                getStartedUrl = p.getPluginInformation().getParameters().get("post.install.url");
                // documentation.url falls back to the post.install.url value when that parameter
                // is missing.
                documentationURL = p.getPluginInformation().getParameters().getOrDefault("documentation.url", getStartedUrl);
            }
        }
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Non-admins are redirected and nothing is rendered; system-admin status is checked
        // separately and only passed to the templates.
        if (!servletHelper.isAdmin(request)) {
            servletHelper.redirectToLogin(request, response);
            return;
        }
        boolean isSystemAdmin = servletHelper.isSystemAdmin(request);
        int javaVersion = getJavaVersion();

        String contextPath = request.getContextPath();

        // Set before any getWriter call so the rendered page is written as UTF-8.
        response.setContentType("text/html;charset=utf-8");
        Map<String, Object> map = new HashMap<>();

        servletHelper.insertFooterAndLicenceValues(map);

        map.put("applicationName", applicationInfoService.getApplicationName());
        map.put("applicationDisplayName", applicationInfoService.getApplicationDisplayName());
        map.put("logPathUnix", applicationInfoService.getExampleLogPathUnix());
        map.put("logPathWindows", applicationInfoService.getExampleLogPathWindows());
        map.put("loginUri", applicationInfoService.getLoginURIEnding());
        map.put("baseURL", applicationInfoService.getBaseUrl());
        map.put("contextPath", contextPath);
        // Both this link and documentationURL below are the base URL with the documentation path
        // appended directly, with no separator added.
        map.put("gettingStartedLink", applicationInfoService.getBaseUrl() + documentationURL);
        map.put("isSystemAdmin", isSystemAdmin);
        // A new random value is generated on every request.
        map.put("testLoginUUID", UUID.randomUUID());
        map.put("reportOnly", false);
        map.put("documentationURL", applicationInfoService.getBaseUrl() + documentationURL);

        // replaceAll reads its first argument as a regular expression and removes every
        // occurrence, leaving the context path plus the sub-page; for example,
        // /ctx/plugins/servlet/easysso/admin/saml becomes /ctx/saml.
        String uri = request.getRequestURI().replaceAll("/plugins/servlet/easysso/admin", "");

        // getSession(false) never creates a session just to look for messages; with no session
        // there is nothing to show.
        HttpSession session = request.getSession(false);
        if (session != null) {
            Object ntlmError = session.getAttribute("ntlm-error");
            // Each message is removed once copied into the model, so it appears on one page load
            // only.
            if (ntlmError != null) {
                map.put("error", ntlmError.toString());
                session.removeAttribute("ntlm-error");
            }
            Object errorHash = session.getAttribute("error-hash");
            if(errorHash != null) {
                map.put("errorHash", errorHash);
                session.removeAttribute("error-hash");
            }
        }

        // Prefixes are tested in order and the first match wins; a path matching none of them,
        // including the bare admin URL, shows the startup page.
        if (uri.startsWith(contextPath + "/advanced")) {
            map.put("bitbucketPreferHttpsDisabled", !bitbucketHelperComponent.preferHttpsAllowed());
            // The disabled reasons are passed as the single argument of the localised message.
            map.put("bitbucketPreferHttpsDisabledReason", i18nResolver.getText("easysso.admin.bitbucketPreferHttps.disabled", new Serializable[]{bitbucketHelperComponent.getDisabledReasons()}));
            map.put("javaVersion", javaVersion);
            renderer.render("advanced/advanced.vm", map, response.getWriter());
        } else if (uri.startsWith(contextPath + "/saml")) {
            map.put("groupList", applicationInfoService.getAllGroups());
            map.put("isLoggedInWithNtlmOrKerberosAndNotAllowToMakeTestWithSAML", isLoggedInWithNtlmOrKerberosAndNotAllowToMakeTestWithSAML(request));
            renderer.render("saml/saml.vm", map, response.getWriter());
        } else if (uri.startsWith(contextPath + "/ntlm")) {
            String eula = this.stateManager.getCurrentState().getJespaEULA();
            boolean isShowJgssWarn = !isJgssClassPresent();

            // The EULA counts as present only when it is non-null and differs from the localised
            // NO_EULA text.
            map.put("hasEULA", eula != null && !eula.equals(this.i18nResolver.getText("easysso.admin.state.NO_EULA")));
            // The true argument lets the accessor create and set a token when the request carries
            // none.
            map.put("xsrfToken", this.xsrfTokenAccessor.getXsrfToken(request, response, true));
            map.put("jespaUploadPath", "/plugins/servlet/easysso/admin/attachJespa");
            // Defaults to empty so the template always has the key; it is replaced below when the
            // troubleshooting component finds a log file.
            map.put("jespaLogFileName", "");
            map.put("javaVersion", javaVersion);
            map.put("isShowJgssWarn", isShowJgssWarn);
            map.put("isShowJespaJakartaWarn", isShowJespaJakartaWarn());
            TroubleshootingItem jespaLogFile = this.troubleshootingComponent.getJespaLogFile();
            if (jespaLogFile != null) {
                map.put("jespaLogFileName", jespaLogFile.getDisplayableName());
            }
            renderer.render("ntlm/ntlm-admin.vm", map, response.getWriter());
        } else if (uri.startsWith(contextPath + "/x509")) {
            renderer.render("x509/x509-admin.vm", map, response.getWriter());
        } else if (uri.startsWith(contextPath + "/headers")) {
            renderer.render("headers/customauth-admin.vm", map, response.getWriter());
        } else {
            renderer.render("startup/startup.vm", map, response.getWriter());
        }
    }

    /**
     * Reads the Java specification version: the old style "1.8" yields its second element, 8,
     * while "17" yields its first, 17. Any parse or index failure is logged and gives 0.
     */
    private int getJavaVersion() {
        try {
            String[] versionElements = SystemUtils.JAVA_SPECIFICATION_VERSION.split("\\.");
            int discard = Integer.parseInt(versionElements[0]);
            int version;
            if (discard == 1) {
                version = Integer.parseInt(versionElements[1]);
            } else {
                version = discard;
            }
            return version;
        } catch (Exception e) {
            log.error("Can not get Java version", e);
        }
        return 0;
    }

    /**
     * Loads GSSManager by name through this class's loader; a missing class or a failed definition
     * is logged with a boot-delegation hint and gives false, which makes the NTLM page show its
     * JGSS warning.
     */
    public boolean isJgssClassPresent() {
        try {
            Class.forName(GSSManager.class.getName());
            return true;
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            log.error("Class: org.ietf.jgss not present - append to bootdelegation e.g. -Datlassian.org.osgi.framework.bootdelegation.extra=com.sun.security.auth.*,org.ietf.jgss");
        }
        return false;
    }

    /**
     * True only when a session exists, easysso.authorized is Boolean true, jespa.provider.state is
     * set, and the NTLM filter would not filter this request; every other case gives false. A
     * non-Boolean easysso.authorized value makes the cast throw.
     */
    private boolean isLoggedInWithNtlmOrKerberosAndNotAllowToMakeTestWithSAML(HttpServletRequest request) {
        HttpSession sesion = request.getSession(false);
        if (sesion == null) {
            return false;
        }
        Boolean isEasySSOAuthenticaded = (Boolean) sesion.getAttribute("easysso.authorized");
        Object jespaState = sesion.getAttribute("jespa.provider.state");
        if (isEasySSOAuthenticaded != null && isEasySSOAuthenticaded && jespaState != null) {
            return !this.ntlmFilterComponent.needsFiltering(request);
        }
        return false;
    }

    /**
     * The warning shows only when isJespaJakartaPresent reports false and the current state type
     * is neither NOTHING nor CYVINO; for example, a JESPA state under those conditions gives true.
     */
    private boolean isShowJespaJakartaWarn() {
        if (stateManager.isJespaJakartaPresent()) {
            return false;
        }
        StateStrategy.Type currentState = stateManager.getCurrentState().getStateType();
        if (StateStrategy.Type.NOTHING != currentState && StateStrategy.Type.CYVINO != currentState) {
            return true;
        } else {
            return false;
        }
    }
}
