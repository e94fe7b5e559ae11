/*
 * Lets an administrator upload the service provider's signing certificate and private key as a
 * JSON body with the fields samlSPCertificate and samlPrivateKey, which are passed to
 * SAMLX509CertificateManager.saveCertificate. The checks run in a fixed order before the body is
 * read: endpoints enabled (403), logged-in user (401), administrator (403), XSRF check (412),
 * non-empty body (400). Any exception from saving becomes a 400 carrying the exception message,
 * and success writes a plain-text confirmation.
 */
package org.cyvino.easysso.saml.servlets;

import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.xsrf.XsrfRequestValidator;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.saml.SAMLEntity;
import org.cyvino.easysso.saml.SAMLStorage;
import org.cyvino.easysso.saml.SAMLX509CertificateManager;

@Component
public class SAMLUploadSPSigningCertificateServlet extends HttpServlet {

    private static final long serialVersionUID = -7817899800508443387L;

    private final SAMLStorage samlStorage;
    private final UserManager userManager;
    private final XsrfRequestValidator xsrfRequestValidator;
    private final Logger log = Logger.getLogger(SAMLUploadSPSigningCertificateServlet.class);

    @Autowired
    public SAMLUploadSPSigningCertificateServlet(
            SAMLStorage samlStorage,
            UserManager userManager,
            XsrfRequestValidator xsrfRequestValidator
    ) {
        this.samlStorage = samlStorage;
        this.userManager = userManager;
        this.xsrfRequestValidator = xsrfRequestValidator;
    }

    @Override
    public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
        // Uses the single stored entity from getSAMLEntity rather than a per-request lookup, so
        // one switch governs this endpoint.
        final SAMLEntity samlEntity = samlStorage.getSAMLEntity();
        if (!samlEntity.isSamlEnableEndpoints()) {
            log.warn("Someone tried to upload SAML SP signing certificate but endpoint is disabled");
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        final UserProfile user = userManager.getRemoteUser(request);
        if (user == null) {
            log.error("Anonymous attempt to upload SAML SP signing certificate");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        if (!userManager.isAdmin(user.getUserKey())) {
            log.error(String.format("Unauthorised attempt to upload SAML SP signing certificate. User %s", user.getUsername()));
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        if (!xsrfRequestValidator.validateRequestPassesXsrfChecks(request)) {
            log.warn("Request without xsrf token to upload SAML SP signing certificate, request will not be processed");
            response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
            return;
        }

        // Joins the body's lines with the platform separator; a body made only of line breaks or
        // spaces is not empty and passes the check below.
        final String jsonString = request.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
        if (StringUtils.isEmpty(jsonString)) {
            log.warn("Upload SP Signing Certificate body is empty");
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        JSONObject jsonObject = new JSONObject(jsonString);
        // A missing field yields an empty string, and whether an empty certificate or key is
        // refused is left to saveCertificate.
        final String certificateKey = samlStorage.getJsonString(jsonObject, "samlSPCertificate", "");
        final String privateKey = samlStorage.getJsonString(jsonObject, "samlPrivateKey", "");

        try {
            SAMLX509CertificateManager.saveCertificate(samlStorage, certificateKey, privateKey);
            // The confirmation is written only after saveCertificate returns without throwing.
            response.getWriter().append("Upload completed");
        } catch (Exception e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }
}
