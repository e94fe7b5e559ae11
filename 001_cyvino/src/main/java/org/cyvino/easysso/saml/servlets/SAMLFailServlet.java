/*
 * The page a failed SAML login or logout ends on (SAMLComponent.redirectToFailPage sends the
 * browser here): shows the reference id that the failure was logged under, kept in the session
 * attribute saml_fail_reference, and the IdP entry's text telling the user whom to contact.
 */
package org.cyvino.easysso.saml.servlets;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.templaterenderer.TemplateRenderer;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.saml.SAMLComponent;
import org.cyvino.easysso.saml.SAMLStorage;

@UnrestrictedAccess
@Component
public class SAMLFailServlet extends HttpServlet {

    private final SAMLStorage samlStorage;
    private final TemplateRenderer renderer;

    @Autowired
    public SAMLFailServlet(SAMLStorage samlStorage, TemplateRenderer renderer) {
        this.samlStorage = samlStorage;
        this.renderer = renderer;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        HttpSession session = request.getSession(false);
        Map<String, Object> model = new HashMap<>();
        model.put("reference", session == null ? null : session.getAttribute(SAMLComponent.SAML_FAIL_REFERENCE));
        model.put("contactText", samlStorage.getLocalizedFailureContactText(request));
        response.setContentType("text/html;charset=utf-8");
        renderer.render("saml/fail.vm", model, response.getWriter());
    }
}
