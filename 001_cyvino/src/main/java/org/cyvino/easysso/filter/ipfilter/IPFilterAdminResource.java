/*
 * Exposes the IP filter settings over REST at /ipFilter. PUT checks that the caller is a system
 * admin, validates all four lists by parsing them with IPFilterTools, and only then stores the
 * config through IPFilterStorage in a transaction. GET needs only the admin check and copies the
 * stored raw strings back into an IPFilterConfig. Parsing failures come back as 400 responses
 * carrying the parser's message.
 */
package org.cyvino.easysso.filter.ipfilter;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.filter.ipfilter.api.IPFilterStorage;
import org.cyvino.easysso.troubleshooting.ServletHelper;

/**
 * REST resource for reading and updating the IP filter configuration.
 */
@Path("/ipFilter")
@Component
public class IPFilterAdminResource {

    /**
     * The logger is named after IPFilterStorageComponent, so this resource's output appears under
     * that category.
     */
    private final Logger log = Logger.getLogger(IPFilterStorageComponent.class);
    private final UserManager userManager;
    private final IPFilterStorage ipFilterStorage;
    private final TransactionTemplate transactionTemplate;
    private final ServletHelper servletHelper;

    @Autowired
    public IPFilterAdminResource(UserManager userManager, IPFilterStorage ipFilterStorage, TransactionTemplate transactionTemplate, ServletHelper servletHelper) {
        this.userManager = userManager;
        this.ipFilterStorage = ipFilterStorage;
        this.transactionTemplate = transactionTemplate;
        this.servletHelper = servletHelper;
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response putIPFilter(final IPFilterConfig ipFilterConfig, @Context HttpServletRequest request) {

        log.debug("PUT request to /ipFilter");

        // Writes are refused with 401 unless the caller passes the system-admin check, which is
        // separate from the admin check that GET uses.
        if (!servletHelper.isSystemAdmin(request)) {
            return Response.status(Status.UNAUTHORIZED).build();
        }

        // The parse results are thrown away; parsing here only validates. Lists are checked in the
        // order regex white, regex black, range white, range black, and the first failure is
        // returned with nothing stored. The refresh period is not validated here.
        try {
            IPFilterTools.parseRegexList(ipFilterConfig.getIpFilterRegexWhiteList());
            IPFilterTools.parseRegexList(ipFilterConfig.getIpFilterRegexBlackList());

            IPFilterTools.parseRangeList(ipFilterConfig.getIpFilterRangeWhiteList());
            IPFilterTools.parseRangeList(ipFilterConfig.getIpFilterRangeBlackList());

        }  catch (IPFilterParserException e) {

            if (log.isDebugEnabled()) {
                log.debug("result: " + e.getMessage());
            }

            return Response.status(Status.BAD_REQUEST)
                    .entity(e.getMessage()).build();

        }

        // The storage write runs inside a transaction. The callback's return value is ignored.
        transactionTemplate.execute(new TransactionCallback() {
            @Override
            public Object doInTransaction() {
                ipFilterStorage.setIpFilterData(ipFilterConfig);
                return ipFilterConfig;
            }
        });


        // On success the body is just an empty JSON object, not the saved config.
        return Response.ok("{}", MediaType.APPLICATION_JSON).build();
  
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getIPFilter(@Context HttpServletRequest request) {

        if (log.isDebugEnabled()) {
            log.debug("request to get getIPFilter: " + request.getRequestURI());
        }

        // Reading needs only the admin check, not the system-admin check that PUT requires.
        if (!servletHelper.isAdmin(request)) {
            return Response.status(Status.UNAUTHORIZED).build();
        }


        return Response.ok(
                transactionTemplate.execute(new TransactionCallback() {
                    @Override
                     public Object doInTransaction() {
                        // Only the raw text of the lists and the refresh period is copied, so the
                        // parsed Pattern lists never appear in the response. getIpFilterData may
                        // reload the data from settings first.
                        IPFilterConfig ipFilterConfig = new IPFilterConfig();
                        IPFilterData ipFilterData = ipFilterStorage.getIpFilterData();

                        ipFilterConfig.setIpFilterRegexWhiteList(ipFilterData.getRegexWhiteList());
                        ipFilterConfig.setIpFilterRegexBlackList(ipFilterData.getRegexBlackList());

                        ipFilterConfig.setIpFilterRangeWhiteList(ipFilterData.getRangeWhiteList());
                        ipFilterConfig.setIpFilterRangeBlackList(ipFilterData.getRangeBlackList());

                        ipFilterConfig.setIpCacheRefreshPeriod(ipFilterData.getIpCacheRefreshPeriod());

                        return ipFilterConfig;
                    }
                })
        ).build();

    }
}
