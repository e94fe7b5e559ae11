/*
 * REST resource under /troubleshooting that lists troubleshooting resources as HTML, deletes or
 * empties their files, triggers log rotation, serves downloads and returns captured log content.
 * Every endpoint starts by checking the caller and answers 401 on failure. Viewing and downloading
 * need ServletHelper.isAdmin, changes need isSystemAdmin, and log content only needs a logged-in
 * user. Files are found through TroubleshootingComponent.getResourceByFilename, and the returned
 * item's path is then handled with java.io. A null lookup usually yields 404. User-facing messages
 * come from I18nResolver keys filled with the file name.
 */
package org.cyvino.easysso.troubleshooting;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.base.Strings;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.logging.LoggerComponent;
import org.cyvino.easysso.ntlm.jespa.JespaLogComponent;

@Path("/troubleshooting")
@Component
public class TroubleshootingResources {
    private static final Logger log = Logger.getLogger(TroubleshootingResources.class);

    private final UserManager userManager;
    private final TroubleshootingComponent troubleshootingComponent;
    private final I18nResolver i18nResolver;
    private final TemplateRenderer renderer;
    private final JespaLogComponent jespaLogComponent;
    private final LoggerComponent loggerComponent;
    private final ServletHelper servletHelper;

    @Autowired
    public TroubleshootingResources(UserManager userManager,
                                    TroubleshootingComponent troubleshootingComponent, I18nResolver i18nResolver,
                                    TemplateRenderer renderer, JespaLogComponent jespaLogComponent,
                                    ServletHelper servletHelper, LoggerComponent loggerComponent) {
        this.userManager = userManager;
        this.troubleshootingComponent = troubleshootingComponent;
        this.i18nResolver = i18nResolver;
        this.renderer = renderer;
        this.jespaLogComponent = jespaLogComponent;
        this.loggerComponent = loggerComponent;
        this.servletHelper = servletHelper;
    }


    @GET
    @Produces(MediaType.TEXT_HTML)
    public Response EasySSOFolder(@Context final HttpServletRequest request) throws IOException {
        if (!servletHelper.isAdmin(request)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        boolean isSystemAdmin = ServletHelper.isSystemAdmin(request, userManager);
        Writer writer = new StringWriter();
        Map<String, Object> map = new HashMap<>();
        map.put("logfiles", troubleshootingComponent.getResources());
        map.put("isSystemAdmin", isSystemAdmin);

        renderer.render("troubleshooting/loglist.vm", map, writer);
        return Response.ok(writer.toString()).build();
    }

    @DELETE
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/folder")
    public Response deleteEasySSOFolder(@Context final HttpServletRequest request) {
        if (!servletHelper.isSystemAdmin(request)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        boolean deleted = troubleshootingComponent.deleteEasySSOFolder();
        // Returns 200 when deleteEasySSOFolder reports true and 201 when it reports false; neither
        // response carries a body.
        return Response.status(deleted ? 200 : 201).build();
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/file")
    public Response deleteLogFile(@Context final HttpServletRequest request, @QueryParam("filename") final String filename) {
        if (!servletHelper.isSystemAdmin(request)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        TroubleshootingItem item = troubleshootingComponent.getResourceByFilename(filename);
        if (item == null) {
            return Response.status(HttpServletResponse.SC_NOT_FOUND).build();
        }
        JSONObject responceMessage = new JSONObject();
        File file = new File(item.getPath());
        // File.delete signals failure by returning false rather than throwing. Success and failure
        // therefore both return HTTP 200, distinguished only by a "message" or an "error" key in
        // the JSON.
        if (file.delete()) {
            responceMessage.put("message", i18nResolver.getText("easysso.troubleshooting.message.success", file.getName()));
        } else {
            responceMessage.put("error", i18nResolver.getText("easysso.troubleshooting.error.delete", file.getName()));
        }
        return Response.ok(responceMessage.toString()).build();
    }


    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/file")
    public Response cleanLogFile(@Context final HttpServletRequest request, @QueryParam("filename") final String filename) {
        if (!servletHelper.isSystemAdmin(request)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        TroubleshootingItem file = troubleshootingComponent.getResourceByFilename(filename);
        if (file == null) {
            return Response.status(HttpServletResponse.SC_NOT_FOUND).build();

        }
        JSONObject responceMessage = new JSONObject();
        try {
            // Opening a PrintWriter on the path truncates the file to zero length, and printing ""
            // adds nothing, so the file is emptied but kept. If the file cannot be opened,
            // FileNotFoundException becomes an "error" entry, still returned with HTTP 200.
            PrintWriter writer = new PrintWriter(file.getPath());
            writer.print("");
            writer.close();
            responceMessage.put("message", i18nResolver.getText("easysso.troubleshooting.message.clean.success", file.getName()));
        } catch (FileNotFoundException e) {
            responceMessage.put("error", i18nResolver.getText("easysso.troubleshooting.error.not.found", file.getName()));
        }
        return Response.ok(responceMessage.toString()).build();
    }


    @POST
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/logrotate")
    public Response rotateJespaLog(@Context final HttpServletRequest request) {
        if (!servletHelper.isSystemAdmin(request)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        String errorMessage = troubleshootingComponent.doRotation();
        // An empty string from doRotation means success and yields 204 with no body. Any other
        // string is sent back as the 200 body.
        return errorMessage.isEmpty() ? Response.noContent().build() : Response.ok(errorMessage).build();
    }

    @GET
    @Produces("application/octet-stream")
    @XsrfProtectionExcluded
    @Path("/download")
    public Response downloadFile(@Context final HttpServletRequest request, @QueryParam("filename") final String filename) {
        if (!servletHelper.isAdmin(request)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        TroubleshootingItem troubleshootingItem = troubleshootingComponent.getResourceByFilename(filename);
        // When no resource matches but the filename equals the path from
        // JespaLogComponent.getJespaLogPath, the caller gets an empty 200 body instead of 404.
        if (troubleshootingItem == null && filename.equals(jespaLogComponent.getJespaLogPath())) {
            return Response.ok("").build();
        } else if (troubleshootingItem == null) {
            return Response.status(HttpServletResponse.SC_NOT_FOUND).build();
        }

        File file = new File(troubleshootingItem.getPath());
        // The File entity supplies the response bytes, and Content-Disposition uses the item's
        // name rather than its full path as the download name.
        Response.ResponseBuilder response = Response.ok(file);
        response.header("Content-Disposition", "attachment; filename=" + troubleshootingItem.getName());
        return response.build();
    }

    @GET
    @Path("/log-content")
    @Produces(MediaType.TEXT_PLAIN)
    public Response getLoggerFileContent(@Context HttpServletRequest request,
                                         @QueryParam("logId") String logId) throws IOException {
        // Only requires some logged-in user; unlike the other endpoints there is no admin check.
        UserProfile user = userManager.getRemoteUser(request);
        if (user == null) {
            log.error("Anonymous attempt to access Test Mode servlet");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        if (Strings.isNullOrEmpty(logId)) {
            log.debug("log id can not be empty or null");
            return Response.status(HttpServletResponse.SC_NOT_FOUND).build();
        }
        String logContent = loggerComponent.getLogContent(logId);
        if (Strings.isNullOrEmpty(logContent)) {
            // Empty or missing content is answered with 202 and a localized notice, not with an
            // error status.
            return Response.status(HttpServletResponse.SC_ACCEPTED).entity(i18nResolver.getText("easysso.admin.samlTestMode.rest.no.content.message")).build();
        }
        // Status encodes the test mode: any mode other than DEFAULT returns the content with 202,
        // and only DEFAULT returns it with 200.
        if (TestModeHelper.getTestMode(request) != TestModeHelper.TEST_MODE.DEFAULT) {
            return Response.status(HttpServletResponse.SC_ACCEPTED).entity(logContent).build();
        }
        return Response.ok(logContent).build();
    }
}
