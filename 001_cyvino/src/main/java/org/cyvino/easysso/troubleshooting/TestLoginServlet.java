/*
 * Runs an SSO login test for admins through one servlet that redirects to itself. A request to the
 * test URL carrying START_TEST while the session is in default mode starts a test: the session may
 * be swapped for a fresh one that keeps the logged-in principal, TestModeHelper marks it as
 * testing, and the browser is redirected back. Any other request ends the test: it reads the
 * result, resets the mode to default and renders either the report template or the result
 * template.
 */
package org.cyvino.easysso.troubleshooting;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.PrincipalUserComponent;
import org.cyvino.easysso.PrincipalUserHelper;
import org.cyvino.easysso.logging.LoggerComponent;
import org.cyvino.easysso.ntlm.NtlmFilterComponent;
import org.cyvino.easysso.saml.SAMLEntity;
import org.cyvino.easysso.saml.SAMLStorage;

@Component
public class TestLoginServlet extends HttpServlet {
    private static final Logger log = Logger.getLogger(TestLoginServlet.class);
    /**
     * Session attribute names to keep when the session is invalidated; they are read once from
     * ApplicationInfoService at construction.
     */
    private final List<String> invalidationExcludeList;
    private final UserManager userManager;
    private final TemplateRenderer renderer;
    private final PrincipalUserHelper principalUserHelper;
    private final SAMLStorage samlStorage;
    private final NtlmFilterComponent ntlmFilterComponent;

    @Autowired
    public TestLoginServlet(
            UserManager userManager,
            TemplateRenderer renderer,
            PrincipalUserHelper principalUserHelper,
            ApplicationInfoService applicationInfoService,
            SAMLStorage samlStorage,
            NtlmFilterComponent ntlmFilterComponent) {
        this.userManager = userManager;
        this.renderer = renderer;
        this.principalUserHelper = principalUserHelper;
        invalidationExcludeList = applicationInfoService.invalidationExcludeList();
        this.samlStorage = samlStorage;
        this.ntlmFilterComponent = ntlmFilterComponent;
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        UserProfile user = userManager.getRemoteUser(request);
        // A missing profile or username means an anonymous caller and gets 401. A known non-admin
        // gets 403 below, and their username goes to the log but not into the response.
        if (user == null || user.getUsername() == null) {
            String message = "Anonymous attempt to access Test Mode servlet";
            log.error(message);
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, message);
            return;
        }
        if (!userManager.isAdmin(user.getUserKey())) {
            String message = String.format("Unauthorised attempt to access Test Mode servlet. User %s",
                    user.getUsername());
            log.error(message);
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Unauthorised attempt to access Test Mode servlet");
            return;
        }

        String testLoginUUID = LoggerComponent.getTestId(request);
        // All three conditions must hold to start: the exact test URL, a START_TEST parameter with
        // any value, and no test already in progress. Because START_TEST is present,
        // configureTestSession always finds a parameter and never answers 412 here.
        if (request.getRequestURI().endsWith("/plugins/servlet/easysso/test") && isTestStarted(request) && TestModeHelper.getTestMode(request) == TestModeHelper.TEST_MODE.DEFAULT) {
            // A test is being started: the session is invalidated (keeping the excluded attributes)
            // and the current principal is put back into the new session before the test is configured.
            SAMLEntity samlEntity = samlStorage.getSAMLEntity();
            // The session is swapped for NTLM with a computer account and SAML off, or for SAML
            // with the POST login binding. With SAML on and any other binding, the test is only
            // configured.
            if ((ntlmFilterComponent.getNtlmComputerAccount() != null && !samlEntity.isSamlAllow()) || (samlEntity.isSamlAllow() && samlEntity.getSamlLoginBindingType().equals(SAMLEntity.BindingType.POST))) {
                final String username = user.getUsername();
                // The principal is looked up by lower-cased username before invalidation, because
                // it has to be put back into the new session afterwards.
                final Principal principalUser = principalUserHelper.getUser(username.toLowerCase());
                log.trace("EasySSO Auth: testmode toggle- INVALIDATE SESSION " + request.getSession(false).getId());
                // A copy is extended so the shared exclusion list field stays unchanged; the jespa
                // provider state and logId also survive the invalidation.
                List<String> testInvalidationExcludeList = new ArrayList<>(invalidationExcludeList);
                testInvalidationExcludeList.add("jespa.provider.state");
                testInvalidationExcludeList.add("logId");
                PrincipalUserComponent.sessionInvalidator(request, response, request.getSession(false), testInvalidationExcludeList);
                principalUserHelper.putPrincipalInSessionContext(request, principalUser);
            }
            TestModeHelper.configureTestSession(request, response, testLoginUUID);
            log.debug("EasySSO Auth: start authenticate with test id: " + testLoginUUID);
            // getRequestURL drops the query string, so the redirected request has no START_TEST
            // and takes the result branch.
            final String url = request.getRequestURL().toString();
            response.sendRedirect(url);
        } else {
            log.debug("EasySSO Auth: ended for test id: " + testLoginUUID);
            String contextPath = request.getContextPath();
            // The result and the report-only flag are read before the mode is reset to default
            // below.
            String result = TestModeHelper.getResult(request);
            boolean reportOnly = TestModeHelper.isReportOnly(request);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("contextPath", contextPath);
            map.put("testLoginUUID", testLoginUUID);
            map.put("reportOnly", reportOnly);
            map.put("result", result);
            response.setContentType("text/html");
            TestModeHelper.setTestMode(request, TestModeHelper.TEST_MODE.DEFAULT);
            if (reportOnly) {
                // Report-only mode shows the report without touching the session
                renderer.render("troubleshooting/test-sso.vm", map, response.getWriter());
            } else {
                // getSession() creates a session if none exists, so this removal never fails for
                // lack of one.
                request.getSession().removeAttribute("org.cyvino");
                renderer.render("troubleshooting/test-result.vm", map, response.getWriter());
            }
        }
    }

    private boolean isTestStarted(HttpServletRequest request) {
        // Only the parameter's presence counts, so START_TEST with an empty value also starts a
        // test.
        return request.getParameter("START_TEST") != null;
    }
}
