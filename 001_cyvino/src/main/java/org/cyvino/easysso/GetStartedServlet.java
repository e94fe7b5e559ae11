/*
 * Serves an admin-only help page: non-admins are sent to login, while admins get the howto
 * template rendered with the getting-started link and the footer and licence values. The link is
 * read from a servlet init parameter in init, so doGet relies on init having run first.
 */
package org.cyvino.easysso;

import com.atlassian.templaterenderer.TemplateRenderer;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.troubleshooting.ServletHelper;

@Component
public class GetStartedServlet extends HttpServlet {

    private String getStartedURL;
    private final TemplateRenderer renderer;
    private final ServletHelper servletHelper;

    @Autowired
    public GetStartedServlet(TemplateRenderer renderer, ServletHelper servletHelper) {
        this.renderer = renderer;
        this.servletHelper = servletHelper;
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // Stays null when the init parameter is missing, and the template then receives a null
        // getStartedLink.
        this.getStartedURL = config.getInitParameter("getStartedDocumentationURL");
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        if (!servletHelper.isAdmin(request)) {
            servletHelper.redirectToLogin(request, response);
            return;
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("getStartedLink", getStartedURL);
        servletHelper.insertFooterAndLicenceValues(map);
        // Set before getWriter is called so the writer encodes the page as UTF-8.
        response.setContentType("text/html;charset=utf-8");
        renderer.render("common/howto-screen.vm", map, response.getWriter());
    }
}
