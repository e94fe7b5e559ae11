/*
 * Serves the troubleshooting admin page. A GET from a user who is not an admin is redirected to
 * the login page; otherwise the page is rendered from the troubleshooting/troubleshooting.vm
 * template. ServletHelper does the access checks and the redirect, and fills in the shared footer
 * and licence values. The template also gets the application name and a flag saying whether the
 * viewer is a system admin.
 */
package org.cyvino.easysso.troubleshooting;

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

@Component
public class PluginTroubleShootingServlet extends HttpServlet {
    private static final Logger log = Logger.getLogger(PluginTroubleShootingServlet.class);
    private final TemplateRenderer renderer;
    private final ApplicationInfoService applicationInfoService;
    private final ServletHelper servletHelper;

    @Autowired
    public PluginTroubleShootingServlet(
            TemplateRenderer renderer,
            ApplicationInfoService applicationInfoService,
            ServletHelper servletHelper

    ) {
        this.renderer = renderer;
        this.applicationInfoService = applicationInfoService;
        this.servletHelper = servletHelper;
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // isAdmin also returns false when the check itself fails, so an error leads to the login
        // redirect rather than an exception.
        if (!servletHelper.isAdmin(request)) {
            servletHelper.redirectToLogin(request, response);
            return;
        }
        // Only admins reach this point; the flag lets the template tell system admins from other
        // admins.
        boolean isSystemAdmin = servletHelper.isSystemAdmin(request);

        Map<String, Object> map = new HashMap<String, Object>();
        servletHelper.insertFooterAndLicenceValues(map);
        map.put("applicationName", applicationInfoService.getApplicationName());
        map.put("isSystemAdmin", isSystemAdmin);

        // The content type with its charset has to be set before getWriter is called, or the
        // writer would not encode as UTF-8.
        response.setContentType("text/html;charset=utf-8");
        renderer.render("troubleshooting/troubleshooting.vm", map, response.getWriter());
    }
}
