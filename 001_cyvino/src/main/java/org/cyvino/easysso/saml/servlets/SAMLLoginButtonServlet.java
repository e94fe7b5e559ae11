/*
 * Serves the text of the SAML login button (/plugins/servlet/easysso/button) as plain text: the
 * login button text of the IdP entry that serves the caller's address, else of the first entry.
 */
package org.cyvino.easysso.saml.servlets;

import com.atlassian.annotations.security.UnrestrictedAccess;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.saml.SAMLStorage;

@UnrestrictedAccess
@Component
public class SAMLLoginButtonServlet extends HttpServlet {

    private final SAMLStorage samlStorage;

    @Autowired
    public SAMLLoginButtonServlet(SAMLStorage samlStorage) {
        this.samlStorage = samlStorage;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain;charset=utf-8");
        response.getWriter().write(samlStorage.getLocalizedLoginButtonText(request));
    }
}
