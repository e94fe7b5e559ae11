/*
 * The target of the SAML login button (/plugins/servlet/easysso/dosaml?samlRelay=...). The login
 * filter starts the SAML login on this URL; a request it lets through (user already logged in,
 * SAML not in use for the caller, SSO stopped for the session) is sent on to the page named by
 * samlRelay when that is a path in the application, else to the application's start.
 */
package org.cyvino.easysso.saml.servlets;

import com.atlassian.annotations.security.UnrestrictedAccess;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.saml.SAMLUtilities;

@UnrestrictedAccess
@Component
public class SAMLButtonLoginServlet extends HttpServlet {

    private final ApplicationInfoService applicationInfoService;

    @Autowired
    public SAMLButtonLoginServlet(ApplicationInfoService applicationInfoService) {
        this.applicationInfoService = applicationInfoService;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String relay = SAMLUtilities.extractRelayFromRelayParameter(request);
        response.sendRedirect(applicationInfoService.getBaseUrl() + (relay.startsWith("/") ? relay : "/"));
    }
}
