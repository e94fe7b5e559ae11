/*
 * REST endpoints under /userAgent for the user-agent filter settings. PUT takes three rule texts
 * and validates each by parsing it through UserAgentStorageComponent. It then writes them to
 * plugin settings inside one transaction and resets the storage component's cache. GET returns the
 * stored configuration together with the caller's own User-Agent header and that header's
 * six-field parsed form, so an admin can see which rule would describe their browser.
 * parseUserAgent gives the same parsed form for any string passed as a query parameter.
 */
package org.cyvino.easysso.filter.useragentfilter;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.ntlm.config.ConfigResourceHelper;
import org.cyvino.easysso.ntlm.config.NTLMConfigResource;
import org.cyvino.easysso.troubleshooting.ServletHelper;

/**
 * Admin REST calls for UserAgent configuration.
 */
@Path("/userAgent")
@Component
public class UserAgentAdminResource
{
    private final Logger log = Logger.getLogger(UserAgentAdminResource.class);
    /**
     * Key suffixes for the three stored texts; putUserAgent writes each one through an
     * InnerPluginSettings built from the application's config key.
     */
    public static final String USER_AGENT_RULES = ".userAgentRules";
    public static final String USER_AGENT_REGEXS = ".userAgentRegexs";
    public static final String USER_AGENT_EXCLUDED_RULES = ".userAgentExcludeRules";
    /**
     * Header whose value getUserAgent echoes back and parses for the caller.
     */
    public static final String USER_AGENT_ATTRIBUTE = "User-Agent";
    private final UserManager userManager;

    private final UserAgentStorageComponent userAgentStorageComponent;
    private final TransactionTemplate transactionTemplate;
    private final PluginSettingsFactory pluginSettingsFactory;
    private final ApplicationInfoService applicationInfoService;
    private final UserAgentFilterComponent userAgentFilterComponent;
    private final ServletHelper servletHelper;

    
    @Autowired
    public UserAgentAdminResource(UserManager userManager, UserAgentStorageComponent userAgentStorageComponent,
                                  TransactionTemplate transactionTemplate,
                                  PluginSettingsFactory pluginSettingsFactory,
                                  ApplicationInfoService applicationInfoService,
                                  UserAgentFilterComponent userAgentFilterComponent,
                                  ServletHelper servletHelper) {
        this.userManager = userManager;
        this.userAgentStorageComponent = userAgentStorageComponent;
        this.transactionTemplate = transactionTemplate;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.applicationInfoService = applicationInfoService;
        this.userAgentFilterComponent = userAgentFilterComponent;
        this.servletHelper = servletHelper;
    }

    /**
     * Replaces all three rule texts in one request; only a system administrator may call it, and
     * anyone else gets 401 with no body.
     */
    @PUT
    @Path("/")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    public Response putUserAgent(final UserAgentConfig config,
                                 @Context HttpServletRequest request)
    {
        log.debug("PUT request to /userAgent");

        if (!servletHelper.isSystemAdmin(request))
        {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        final String userAgentRules = config.getUserAgentRules();
        final String userAgentRegexs = config.getUserAgentRegexs();
        final String userAgentExcludedRules = config.getUserAgentExcludedRules();

        // validate 
        try {
            // All three texts are parsed before anything is written, so one bad line leaves every
            // saved setting unchanged; the parsed results are discarded here.
            userAgentStorageComponent.parseUserAgentRules(userAgentRules);
            UserAgentStorageComponent.parseRegexs(userAgentRegexs);
            userAgentStorageComponent.parseExcludedUserAgentRules(userAgentExcludedRules);
        } catch(UserAgentException e) {
            // Rule syntax errors and bad regular expressions both give 400, with the parser's
            // message as the body.
            return Response.status(HttpServletResponse.SC_BAD_REQUEST).entity(e.getMessage()).build();
        } catch (PatternSyntaxException e) {
            return Response.status(HttpServletResponse.SC_BAD_REQUEST).entity(e.getMessage()).build();
        }

        // The writes and the cache reset run in one transaction callback; the config it returns is
        // not used by this method.
        transactionTemplate.execute(new TransactionCallback()
        {
            public Object doInTransaction()
            {
                PluginSettings pluginSettings = new NTLMConfigResource.InnerPluginSettings(pluginSettingsFactory,
                        applicationInfoService.getConfigKey());

                ConfigResourceHelper.putInSettings(pluginSettings, USER_AGENT_RULES, userAgentRules);
                ConfigResourceHelper.putInSettings(pluginSettings, USER_AGENT_REGEXS, userAgentRegexs);
                ConfigResourceHelper.putInSettings(pluginSettings, USER_AGENT_EXCLUDED_RULES, userAgentExcludedRules);
                // Comes after all three writes, so the cache is cleared only once the full new set
                // is in settings.
                userAgentStorageComponent.resetCache();
                return config;
            }
        });

        // Success answers with an empty JSON object rather than the saved config.
        return Response.ok("{}", MediaType.APPLICATION_JSON).build();
    }
    
    /**
     * Read access needs only admin rights, unlike the system-admin check on PUT.
     */
    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUserAgent(@Context HttpServletRequest request)
    {
        log.debug("GET request to: " + request.getRequestURI());

        if (!servletHelper.isAdmin(request))
        {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        return Response.ok(transactionTemplate.execute(new TransactionCallback()
        {
            public Object doInTransaction()
            {
                // Starts from the stored texts; the two fields set below are filled per request
                // and never saved.
                UserAgentConfig config = userAgentStorageComponent.getUserAgentConfigFromDatabase();

                // add current user agent
                String currentUserAgent = request.getHeader(USER_AGENT_ATTRIBUTE);
                // Null when the request carries no User-Agent header; it is passed to the parser
                // unchanged.
                config.setCurrentUserAgent(currentUserAgent);

                // Six fields in the same order as a rule line, so the result can be copied
                // straight into the rule texts.
                String parsedRule = userAgentFilterComponent.getParsedUserAgent(currentUserAgent);
                config.setParsedRule(parsedRule);

                return config;
            }
        })).build();
    }

    /**
     * Parses an arbitrary user agent from the userAgentString query parameter; a missing or
     * whitespace-only value returns an empty text body without calling the parser.
     */
    @GET
    @Path("/parseUserAgent")
    @Produces(MediaType.TEXT_PLAIN)
    public Response parseUserAgent(@Context HttpServletRequest request) {
        String userAgentString = request.getParameter("userAgentString");
        String output = "";
        if (userAgentString != null && !userAgentString.trim().equals("")) {
            output = userAgentFilterComponent.getParsedUserAgent(userAgentString);
        }

        return Response.ok(output, MediaType.TEXT_PLAIN).build();
    }
}
