/*
 * REST resource at /headers that lets administrators read and replace the custom-authentication
 * rule text held by AdvancedFilterStorageComponent. PUT hands the request body unchanged to
 * storage inside a SAL transaction. It reports failure through a one-element array that the
 * callback writes. GET returns what storage holds, also inside a transaction. PUT requires
 * isSystemAdmin and GET only isAdmin; both checks run through ServletHelper before storage is
 * touched.
 */
package org.cyvino.easysso.customauth;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.advancedfilter.AdvancedFilterStorageComponent;
import org.cyvino.easysso.troubleshooting.ServletHelper;

@Path("/headers")
@Component
public class CustomAuthAdminResources {
    private final Logger log = Logger.getLogger(CustomAuthAdminResources.class);
    private final UserManager userManager;
    private final AdvancedFilterStorageComponent advancedFilterStorage;
    private final TransactionTemplate transactionTemplate;
    private final ServletHelper servletHelper;

    @Autowired
    public CustomAuthAdminResources(UserManager userManager, AdvancedFilterStorageComponent advancedFilterStorage, TransactionTemplate transactionTemplate, ServletHelper servletHelper) {
        this.userManager = userManager;
        this.advancedFilterStorage = advancedFilterStorage;
        this.transactionTemplate = transactionTemplate;
        this.servletHelper = servletHelper;
    }

    @PUT
    @Produces({"application/json"})
    public Response putHeaders(final String headers, @Context HttpServletRequest request) {
        // The check comes before the transaction, so a refused call never reaches storage.
        if (!servletHelper.isSystemAdmin(request))
            return Response.status(Response.Status.UNAUTHORIZED).build();

        // A one-element array lets the anonymous callback write a result, since captured locals
        // must be effectively final. It keeps "{}" on success and takes the IOException message on
        // failure.
        final String[] response = {"{}"};

        transactionTemplate.execute(new TransactionCallback() {
            @Override
            public Object doInTransaction() {
                try {
                    advancedFilterStorage.setCustomAuth(headers);
                } catch (IOException e) {
                    // A null message still gives a server error below, because "{}".equals(null)
                    // is false.
                    response[0] = e.getMessage();
                }

                // The callback's return value is not used by putHeaders; only response[0] decides
                // the reply.
                return headers;
            }
        });

        // A failed store answers with a server error carrying the message
        return "{}".equals(response[0]) ? Response.ok(response[0], "application/json").build()
                : Response.serverError().entity(response[0]).build();
    }

    @GET
    @Produces({"application/json"})
    public Response getHeaders(@Context HttpServletRequest request) {
        if (log.isDebugEnabled()) {
            log.debug("request to get /advancedFilter: " + request.getRequestURI());
        }

        if (!servletHelper.isAdmin(request))
            return Response.status(Response.Status.UNAUTHORIZED).build();

        // Whatever getCustomAuth returns becomes the response entity as is, under the
        // application/json type declared above.
        return Response.ok(transactionTemplate.execute(new TransactionCallback() {
            @Override
            public Object doInTransaction() {
                return advancedFilterStorage.getFilterData().getCustomAuth();
            }
        })).build();
    }
}
