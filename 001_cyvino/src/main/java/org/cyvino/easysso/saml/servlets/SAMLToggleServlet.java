/*
 * The automation endpoints /saml/enable and /saml/disable: switch SAML on or off for every IdP
 * entry, for callers that SAMLComponent.isSAMLEndpointAllowed admits (endpoints enabled and the
 * client address in the endpoint IP filter); others get 403. Answers whether SAML is now enabled
 * for the caller, as plain text "true" or "false".
 */
package org.cyvino.easysso.saml.servlets;

import com.atlassian.annotations.security.UnrestrictedAccess;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.saml.SAMLComponent;

@UnrestrictedAccess
@Component
public class SAMLToggleServlet extends HttpServlet {

    private static final Logger log = Logger.getLogger(SAMLToggleServlet.class);

    private final SAMLComponent samlComponent;

    @Autowired
    public SAMLToggleServlet(SAMLComponent samlComponent) {
        this.samlComponent = samlComponent;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        toggle(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        toggle(request, response);
    }

    // The URL says which way: .../saml/enable switches SAML on, .../saml/disable off.
    private void toggle(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!samlComponent.isSAMLEndpointAllowed(request)) {
            log.warn("SAML endpoint refused for address " + request.getRemoteAddr() + ": " + request.getRequestURI());
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        boolean enable = request.getRequestURI().endsWith("/enable");
        samlComponent.toggleSAML(enable);
        log.info("SAML " + (enable ? "enabled" : "disabled") + " through the endpoint by " + request.getRemoteAddr());
        response.setContentType("text/plain;charset=utf-8");
        response.getWriter().write(String.valueOf(samlComponent.isSAMLEnabled(request)));
    }
}
