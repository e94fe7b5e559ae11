/*
 * Exposes the X.509 settings over a JSON REST endpoint at /x509. Both the write path and the read
 * path go through the transaction template and the advanced-filter storage. PUT checks that the
 * caller is a system administrator, tests that the body can be turned into settings, and then
 * stores the raw body string. GET checks the admin permission and returns the stored settings
 * object. In both methods the permission check comes first, so a refused caller never reaches
 * storage.
 */
package org.cyvino.easysso.x509;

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

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.advancedfilter.AdvancedFilterStorageComponent;
import org.cyvino.easysso.advancedfilter.supplier.X509Supplier;
import org.cyvino.easysso.troubleshooting.ServletHelper;

/**
 *
 * JAX-RS resource to read and store the X.509 settings.
 *
 */

@Path ("/x509")
@Component
public class X509AdminResources {


    private final Logger log = Logger.getLogger(X509AdminResources.class);
    private final UserManager userManager;
    private final AdvancedFilterStorageComponent advancedFilterStorage;
    private final TransactionTemplate transactionTemplate;
    private final ServletHelper servletHelper;


    @Autowired
    public X509AdminResources(UserManager userManager, AdvancedFilterStorageComponent advancedFilterStorage,
                              TransactionTemplate transactionTemplate, ServletHelper servletHelper)
    {
        this.userManager = userManager;
        this.advancedFilterStorage = advancedFilterStorage;
        this.transactionTemplate = transactionTemplate;
        this.servletHelper = servletHelper;
    }



    // Returns 401 for callers who are not system admins and 500 when the body cannot be parsed.
    // Parsing runs before the transaction, so a rejected body is never stored.
    @PUT
    @Produces ( { "application/json" })
    public Response putX509( final String x509Data, @Context HttpServletRequest request)
    {
        // check permissions - only sysadmins can update
        if (!servletHelper.isSystemAdmin(request)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // The parsed object only serves as a gate and is then discarded. The original string is
        // what gets saved, so the body is stored exactly as it was sent.
        if (X509Supplier.getX509Settings(x509Data) == null)
        {
            log.error("Unable to convert x509 settings string to object" + x509Data);
            return Response.serverError().build();
        }

        transactionTemplate.execute(new TransactionCallback()
        {
            public Object doInTransaction()
            {
                advancedFilterStorage.setX509SettingsString(x509Data);
                return x509Data;
            }
        });

        // On success the body is an empty string, even though the content type is JSON.
        return Response.ok("", "application/json").build();
    }



    // Read access uses isAdmin, which is a different check from the isSystemAdmin used for
    // writing.
    @GET
    @Produces({"application/json"})
    public Response getX509(@Context HttpServletRequest request)
    {
        if (log.isDebugEnabled())
        {
            log.debug("request to get /advancedFilter: " + request.getRequestURI());
        }

        // check permissions - only admins can read the x509 settings
        if (!servletHelper.isAdmin(request)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }


        return Response.ok(transactionTemplate.execute(new TransactionCallback() {
            @Override
            public Object doInTransaction() {
                return advancedFilterStorage.getFilterData().getX509Settings();
            }
        })).build();
    }


}
