/*
 * Serves the cookie preferences page as HTML through a template renderer. It picks the anonymous
 * or the signed-in outer template depending on whether the user manager resolves a remote user for
 * the request. Both templates get the same model, which holds the application info service.
 */
package org.cyvino.easysso.filter;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.advancedfilter.AdvancedFilterStorageComponent;

@Component
public class UserCookieOptOutServlet extends HttpServlet {
    private final UserManager userManager;
    private final TemplateRenderer renderer;
    private final AdvancedFilterStorageComponent advancedFilterStorageComponent;
    private final ApplicationInfoService applicationInfoService;
    private final Logger log = Logger.getLogger(UserCookieOptOutServlet.class);

    @Autowired
    public UserCookieOptOutServlet(UserManager userManager,
                                   TemplateRenderer renderer,
                                   AdvancedFilterStorageComponent advancedFilterStorageComponent,
                                   ApplicationInfoService applicationInfoService) {
        this.userManager = userManager;
        this.renderer = renderer;
        this.advancedFilterStorageComponent = advancedFilterStorageComponent;
        this.applicationInfoService = applicationInfoService;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // The charset must be set before getWriter is called, or the writer will not encode the
        // page as UTF-8.
        response.setContentType("text/html;charset=utf-8");
        Map<String, Object> map = new HashMap<String, Object>();
        // Both templates read the service under the key "applicationInfoService", so renaming the
        // key means editing both .vm files.
        map.put("applicationInfoService", applicationInfoService);
        // A null remote user means the request is anonymous, so the anonymous variant of the page
        // is rendered.
        if (userManager.getRemoteUser(request) == null) {
            renderer.render("cookiePreferences/cookiePreferencesOuterAnon.vm", map, response.getWriter());
        }
        else
        {
            renderer.render("cookiePreferences/cookiePreferencesOuter.vm", map, response.getWriter());
        }


    }

}
