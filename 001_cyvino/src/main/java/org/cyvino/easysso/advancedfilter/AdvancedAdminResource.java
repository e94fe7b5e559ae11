/*
 * Serves the REST resource at /advancedFilter, where administrators read and change the advanced
 * filter settings and any caller can read the cookie filter state. Each handler runs its storage
 * work inside transactionTemplate.execute and delegates to AdvancedFilterStorageComponent, so this
 * class holds no settings of its own. The PUT handler requires a system administrator and the
 * plain GET handler requires an administrator, both checked through ServletHelper. The
 * /cookieValue handler makes no permission check in its body and combines the stored cookie flag
 * with the value computed by AdvancedFilterComponent.
 */
package org.cyvino.easysso.advancedfilter;

import com.atlassian.plugins.rest.api.security.annotation.UnrestrictedAccess;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.google.gson.JsonSyntaxException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.advancedfilter.api.AdvancedFilterComponent;
import org.cyvino.easysso.troubleshooting.ServletHelper;

@Path("/advancedFilter")
@Component
public class AdvancedAdminResource {

    private final Logger log = Logger.getLogger(AdvancedAdminResource.class);

    private final UserManager userManager;
    private final AdvancedFilterStorageComponent advancedFilterStorage;
    private final TransactionTemplate transactionTemplate;
    private final AdvancedFilterComponent advancedFilterComponent;
    private final ServletHelper servletHelper;

    @Autowired
    public AdvancedAdminResource(final UserManager userManager, final AdvancedFilterStorageComponent advancedFilterStorage,
                                 final TransactionTemplate transactionTemplate, AdvancedFilterComponent advancedFilterComponent,
                                 ServletHelper servletHelper) {
        this.userManager = userManager;
        this.advancedFilterStorage = advancedFilterStorage;
        this.transactionTemplate = transactionTemplate;
        this.advancedFilterComponent = advancedFilterComponent;
        this.servletHelper = servletHelper;
    }

    @PUT
    @Consumes("application/json")
    @Produces("application/json")
    public Response putAdvancedFilter(final String data, @Context HttpServletRequest request) {

        // Writing needs isSystemAdmin, while reading at the GET handler needs only isAdmin; a
        // failed check returns 401 with no body.
        if (!servletHelper.isSystemAdmin(request)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // A one-element array lets the lambda change the reply text, since a lambda can only
        // capture effectively final locals; "{}" is what a successful store returns.
        final String[] response = {"{}"};
        transactionTemplate.execute(() -> {
            try {
                advancedFilterStorage.parseAndStoreAdvancedFilterData(data);
            } catch (JsonSyntaxException e) {
                response[0] = "Error";
            }
            // The callback's return value is discarded; the reply comes only from response[0].
            return data;
        });
        return Response.ok(response[0], "application/json").build();
    }

    @GET
    @Produces("application/json")
    public Response getAdvancedFilter(@Context HttpServletRequest request) {

        if (log.isDebugEnabled())
            log.debug("request to get /advancedFilter: " + request.getRequestURI());

        if (!servletHelper.isAdmin(request)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // The AdvancedFilterData bean is serialized with both cached flags and the raw stored
        // custom-auth and X.509 strings.
        return Response.ok(transactionTemplate.execute(() -> advancedFilterStorage.getFilterData())).build();
    }

    @GET
    @UnrestrictedAccess
    @Produces("application/json")
    @Path("/cookieValue")
    public Response getCookieValue(@Context HttpServletRequest request) {
        // Carries @UnrestrictedAccess and no servletHelper check, and reads the flag and cookie
        // value inside one transaction callback.
        return Response.ok(transactionTemplate.execute(() -> new CookieData(advancedFilterStorage.isCookieFilteringEnabled(), advancedFilterComponent.getCookieValue()))).build();
    }

    /**
     * JAXB bean for the /cookieValue reply; the constructor overwrites both field defaults.
     */
    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    public static final class CookieData {

        @XmlElement
        public boolean userCookieFilteringEnabled = false;

        @XmlElement
        public String userCookieFilterValue = "";

        public CookieData(boolean enabled, String value) {
            this.userCookieFilteringEnabled = enabled;
            this.userCookieFilterValue = value;
        }
    }

}
