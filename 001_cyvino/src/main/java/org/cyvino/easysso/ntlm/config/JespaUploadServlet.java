/*
 * Accepts a multipart upload of the Jespa library zip or its licence key from a system
 * administrator and hands it to the current state of the state machine. Requests from anyone else
 * return without a redirect or body. Admins are always redirected back to the jespa section of the
 * NTLM admin page, with any problem stored as the "ntlm-error" session attribute for that page to
 * show. Parsing and name checks come first, then at most one file is passed on.
 */
package org.cyvino.easysso.ntlm.config;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.xsrf.XsrfRequestValidator;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.fileupload2.core.FileUploadSizeException;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletDiskFileUpload;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ntlm.jespa.NTLMFileManager;
import org.cyvino.easysso.ntlm.statemachine.StateManager;
import org.cyvino.easysso.troubleshooting.ServletHelper;

@Component
public class JespaUploadServlet extends HttpServlet {
    /**
     * 10,048,576 bytes per file; a larger file makes parseRequest throw FileUploadSizeException.
     */
    private static final long MAX_FILE_SIZE = 10048576L;
    /**
     * Going over this makes parsing throw, so no file from that request is used.
     */
    private static final int MAX_FILE_COUNT = 3;
    private final Logger log = Logger.getLogger(JespaUploadServlet.class);
    private final UserManager userManager;
    private final StateManager stateManager;
    private final NTLMFileManager ntlmFileManager;
    private final I18nResolver i18n;
    private final XsrfRequestValidator xsrfValidator;
    private final ServletHelper servletHelper;

    @Autowired
    public JespaUploadServlet(UserManager userManager, StateManager stateManager, NTLMFileManager ntlmFileManager, I18nResolver i18n, XsrfRequestValidator xsrfValidator, ServletHelper servletHelper) {
        this.userManager = userManager;
        this.stateManager = stateManager;
        this.ntlmFileManager = ntlmFileManager;
        this.i18n = i18n;
        this.xsrfValidator = xsrfValidator;
        this.servletHelper = servletHelper;
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (this.servletHelper.isSystemAdmin(request)) {
            String baseUrl = this.ntlmFileManager.getBaseURL();
            HttpSession session = request.getSession();
            // The session is fetched before the XSRF check so an error message can be stored on
            // either path.
            if (!this.xsrfValidator.validateRequestPassesXsrfChecks(request)) {
                this.log.warn("Request without xsrf token to jespa upload servlet, request will not be processed");
                session.setAttribute("ntlm-error", this.i18n.getText("easysso.admin.error.jespa-upload.xsrf"));
                response.sendRedirect(baseUrl + "/plugins/servlet/easysso/admin/ntlm#jespa");
            } else {
                FileItem licence = null;
                FileItem zip = null;

                try {
                    JakartaServletFileUpload servletFileUpload = new JakartaServletDiskFileUpload();
                    servletFileUpload.setFileCountMax(MAX_FILE_COUNT);
                    servletFileUpload.setFileSizeMax(MAX_FILE_SIZE);
                    List<FileItem> items = servletFileUpload.parseRequest(request);
                    this.log.debug(String.format("Uploaded file count: %s", items.size()));

                    for (FileItem item : items) {
                        // Form fields and empty file parts are skipped, so they neither set a file
                        // nor report a bad name.
                        if (item.isFormField() || item.getSize() <= 0L) {
                            continue;
                        }

                        String name = item.getName();
                        if (this.log.isInfoEnabled()) {
                            this.log.info("uploaded item name -> " + name);
                        }

                        // Anything, then "jespa", one or more hyphens and no letters, ending in
                        // .zip, case-insensitive from the inline (?i) onward; e.g.
                        // "jespa-1.1.20.zip" matches but "jespa-1.1.20-beta.zip" does not. A later
                        // match replaces an earlier one.
                        if (name != null && name.matches(".*(?i)jespa-+[^a-z]*\\.zip\\z")) {
                            zip = item;
                        } else if (name != null && name.matches(".*(?i)(jespa){0,1}[_a-z0-9]*license[_a-z0-9]*\\.key\\z")) {
                            licence = item;
                        } else {
                            this.log.error(String.format("[{%s}] is not a valid name for the attachment; It must be in format like jespa-1.1.20.zip or jespa_*_license_*.key", name));
                            // A bad name is recorded but the loop goes on, so a valid file in the
                            // same request is still processed; a later bad name overwrites the
                            // message.
                            session.setAttribute("ntlm-error", this.i18n.getText("easysso.admin.error.jespa-upload.message", new Serializable[]{name}));
                        }
                    }
                } catch (FileUploadSizeException e) {
                    this.log.warn("Jespa Library too large. Max size is 10MB");
                    session.setAttribute("ntlm-error", this.i18n.getText("easysso.admin.error.jespa-upload.filesize"));
                } catch (IllegalArgumentException e) {
                    this.log.error(e);
                    session.setAttribute("ntlm-error", this.i18n.getText("easysso.admin.jespa.upload.wrong.key"));
                } catch (Exception e) {
                    this.log.error(e);
                    session.setAttribute("ntlm-error", this.i18n.getText("easysso.admin.error.jespa-upload.parsing.file.catastrophic"));
                }

                try {
                    // When both files arrive, only the zip is passed on and the licence is dropped
                    // for this request.
                    if (zip != null) {
                        this.stateManager.getCurrentState().zipUploaded(zip);
                    } else if (licence != null) {
                        this.stateManager.getCurrentState().licenceUploaded(licence);
                    }

                    // Only set when nothing has already put an ntlm-error in the session, so a
                    // more specific message is not replaced.
                    if (zip == null && licence == null && session.getAttribute("ntlm-error") == null) {
                        this.log.error("Zip and license file are empty");
                        session.setAttribute("ntlm-error", this.i18n.getText("easysso.admin.error.jespa-upload.file.type.error"));
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    this.log.error(e);
                    session.setAttribute("ntlm-error", this.i18n.getText("easysso.admin.error.jespa-upload.file.content.error"));
                } catch (Exception e) {
                    this.log.error(e);
                    session.setAttribute("ntlm-error", this.i18n.getText("easysso.admin.error.jespa-upload.uploading.file.catastrophic"));
                }

                // Reached on every path after the XSRF check passes, including error paths, so the
                // admin page always shows the outcome.
                response.sendRedirect(baseUrl + "/plugins/servlet/easysso/admin/ntlm#jespa");
            }
        }
    }
}
