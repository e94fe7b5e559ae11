/*
 * REST endpoints under /ntlm for the NTLM (Jespa) settings. GET (admin) returns the settings and
 * the computer accounts without their passwords. PUT (system admin) stores the settings that are
 * sent and adds or updates the accounts listed, DELETE /account/{id} (system admin) removes one
 * account and POST /test (system admin) tests a connection with each account sent. After every
 * change the current state is told (settingsUpdated) and the other nodes see the new config
 * timestamp once the cluster-wide timestamp cache is reset.
 *
 * The NTLM settings live in the global plugin settings under the application's config key (for
 * the wiki "org.cyvino.csso.jespa") followed by the keys below, read and written through
 * InnerPluginSettings.
 */
package org.cyvino.easysso.ntlm.config;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.ntlm.config.entities.ComputerAccountXml;
import org.cyvino.easysso.ntlm.config.entities.NTLMConfigXml;
import org.cyvino.easysso.ntlm.statemachine.StateManager;
import org.cyvino.easysso.troubleshooting.ServletHelper;
import org.cyvino.plugins.techtimecore.api.util.StackTraceInfo;

@Path("/ntlm")
@Component
public class NTLMConfigResource {

    private static final Logger log = Logger.getLogger(NTLMConfigResource.class);

    // Setting keys, appended to the config key
    public static final String BIND_STRING = ".JESPABINDSTR";
    public static final String JESPA_LOG_LEVEL = ".JESPALOGLEVEL";
    public static final String LOG4J_CHOICE = ".LOG4JCHOICE";
    public static final String SPNEGO = ".spnego";
    public static final String OPENID_INTEGRATION = ".openIdIntegration";
    public static final String EXCLUDED_DOMAINS = ".ExcludedDomains";
    public static final String ADDITIONAL_PARAMETERS = ".additionalParameters";
    public static final String BITBUCKET_PREFER_HTTPS = ".bitbucketPreferHttps";
    public static final String CONFIG_TIMESTAMP = ".ntlmConfigTimestamp";
    // the two-factor keys have no leading dot (read so by TwoFactorComponent)
    public static final String TFA_ATTRIBUTE = "tfaAttribute";
    public static final String TFA_VALUE = "tfaValue";
    public static final String IGNORE_TFA = "ignoreTFA";

    private final PluginSettingsFactory pluginSettingsFactory;
    private final ApplicationInfoService applicationInfoService;
    private final NTLMSettings ntlmSettings;
    private final StateManager stateManager;
    private final TransactionTemplate transactionTemplate;
    private final ServletHelper servletHelper;

    @Autowired
    public NTLMConfigResource(PluginSettingsFactory pluginSettingsFactory, ApplicationInfoService applicationInfoService,
                              NTLMSettings ntlmSettings, StateManager stateManager,
                              TransactionTemplate transactionTemplate, ServletHelper servletHelper) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.applicationInfoService = applicationInfoService;
        this.ntlmSettings = ntlmSettings;
        this.stateManager = stateManager;
        this.transactionTemplate = transactionTemplate;
        this.servletHelper = servletHelper;
    }

    /**
     * The stored settings, with the defaults the filter uses for those never saved, and the
     * computer accounts without passwords.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getConfig(@Context HttpServletRequest request) {
        if (!servletHelper.isAdmin(request)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        return Response.ok(transactionTemplate.execute(() -> {
            InnerPluginSettings settings = getSettings();
            Settings config = new Settings();
            config.setDomain(settings.getString(BIND_STRING, ""));
            config.setComputerAccountXmls(ntlmSettings.getAllComputerAccountsAsXml());
            config.logLevel = settings.getString(JESPA_LOG_LEVEL, DefaultSettings.getLogLevel());
            config.log4jChoice = Boolean.parseBoolean(settings.getString(LOG4J_CHOICE, "false"));
            config.spnego = Boolean.parseBoolean(settings.getString(SPNEGO, "false"));
            config.openIdIntegration = Boolean.parseBoolean(settings.getString(OPENID_INTEGRATION, "false"));
            config.excludedDomains = settings.getString(EXCLUDED_DOMAINS, "");
            config.additionalParameters = settings.getString(ADDITIONAL_PARAMETERS, "");
            config.tfaAttribute = settings.getString(TFA_ATTRIBUTE, DefaultSettings.getTFAAttribute());
            config.tfaValue = settings.getString(TFA_VALUE, DefaultSettings.getTFAValue());
            config.ignoreTFA = Boolean.parseBoolean(settings.getString(IGNORE_TFA, "true"));
            config.bitbucketPreferHttps = Boolean.parseBoolean(settings.getString(BITBUCKET_PREFER_HTTPS, "false"));
            return config;
        })).build();
    }

    /**
     * Stores every setting that is sent (a missing one keeps its stored value) and adds or updates
     * each account listed; an account sent without a domain gets the configured domain, and one
     * sent without a password keeps its stored password. An account id that is not stored answers
     * 400 and stores nothing.
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response putConfig(final Settings config, @Context HttpServletRequest request) {
        if (!servletHelper.isSystemAdmin(request)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        List<ComputerAccountXml> accounts = config.getComputerAccountXmls() == null ? List.of() : config.getComputerAccountXmls();
        // an account id that no stored account has (a stale screen): nothing of the request is stored
        for (ComputerAccountXml account : accounts) {
            if (account.getId() > 0 && ntlmSettings.getComputerAccount(account.getId()) == null) {
                return Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN).entity("Mismatch between front-end and database").build();
            }
        }

        transactionTemplate.execute(() -> {
            PluginSettings settings = getSettings();
            ConfigResourceHelper.putInSettings(settings, BIND_STRING, config.getDomain());
            ConfigResourceHelper.putInSettings(settings, JESPA_LOG_LEVEL, config.logLevel);
            ConfigResourceHelper.putInSettings(settings, LOG4J_CHOICE, asString(config.log4jChoice));
            ConfigResourceHelper.putInSettings(settings, SPNEGO, asString(config.spnego));
            ConfigResourceHelper.putInSettings(settings, OPENID_INTEGRATION, asString(config.openIdIntegration));
            ConfigResourceHelper.putInSettings(settings, EXCLUDED_DOMAINS, config.excludedDomains);
            ConfigResourceHelper.putInSettings(settings, ADDITIONAL_PARAMETERS, config.additionalParameters);
            ConfigResourceHelper.putInSettings(settings, TFA_ATTRIBUTE, config.tfaAttribute);
            ConfigResourceHelper.putInSettings(settings, TFA_VALUE, config.tfaValue);
            ConfigResourceHelper.putInSettings(settings, IGNORE_TFA, asString(config.ignoreTFA));
            ConfigResourceHelper.putInSettings(settings, BITBUCKET_PREFER_HTTPS, asString(config.bitbucketPreferHttps));

            for (ComputerAccountXml account : accounts) {
                if (StringUtils.isBlank(account.getDomain())) {
                    account.setDomain(config.getDomain());
                }
                ntlmSettings.putComputerAccount(account);
            }
            return null;
        });
        log.info("NTLM settings saved");
        settingsChanged();
        return Response.ok("{}", MediaType.APPLICATION_JSON).build();
    }

    /**
     * Deletes one computer account; 404 when no account has that id.
     */
    @DELETE
    @Path("/account/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteAccount(@PathParam("id") final int id, @Context HttpServletRequest request) {
        if (!servletHelper.isSystemAdmin(request)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        boolean deleted = transactionTemplate.execute(() -> ntlmSettings.deleteComputerAccount(id));
        if (!deleted) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        settingsChanged();
        return Response.ok("{}", MediaType.APPLICATION_JSON).build();
    }

    /**
     * Tests the domain with each account sent (an account without a password is tested with its
     * stored one) and returns one entry per failing account: an empty list means success. Outside
     * the states that have the library the list holds the reason instead.
     */
    @POST
    @Path("/test")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response testConnection(final NTLMConfigXml config, @Context HttpServletRequest request) {
        if (!servletHelper.isSystemAdmin(request)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        if (config.getComputerAccountXmls() == null) {
            config.setComputerAccountXmls(new ArrayList<>());
        }
        List<StackTraceInfo> errors = stateManager.getCurrentState().getTestConnectionErrors(config);
        return Response.ok(errors).build();
    }

    /**
     * Stamps the config with the current time, lets the current state re-initialise from the new
     * settings and resets the cluster-wide timestamp cache, so that other nodes reload theirs.
     */
    private void settingsChanged() {
        getSettings().put(CONFIG_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        stateManager.getCurrentState().settingsUpdated();
        stateManager.resetTimestampCache();
    }

    private InnerPluginSettings getSettings() {
        return new InnerPluginSettings(pluginSettingsFactory, applicationInfoService.getConfigKey());
    }

    private static String asString(Boolean value) {
        return value == null ? null : value.toString();
    }

    /**
     * The NTLM settings as sent and returned: the domain and the computer accounts of
     * NTLMConfigXml plus the other settings; null means "not sent".
     */
    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Settings extends NTLMConfigXml {
        @XmlElement
        public String logLevel;
        @XmlElement
        public Boolean log4jChoice;
        @XmlElement
        public Boolean spnego;
        @XmlElement
        public Boolean openIdIntegration;
        @XmlElement
        public String excludedDomains;
        @XmlElement
        public String additionalParameters;
        @XmlElement
        public String tfaAttribute;
        @XmlElement
        public String tfaValue;
        @XmlElement
        public Boolean ignoreTFA;
        @XmlElement
        public Boolean bitbucketPreferHttps;
    }

    /**
     * The global plugin settings seen through a key prefix: each key the callers pass (".spnego",
     * "tfaValue", ...) is stored under prefix + key, as written.
     */
    public static class InnerPluginSettings implements PluginSettings {

        private final PluginSettings settings;
        private final String prefix;

        public InnerPluginSettings(PluginSettingsFactory pluginSettingsFactory, String prefix) {
            this.settings = pluginSettingsFactory.createGlobalSettings();
            this.prefix = prefix;
        }

        @Override
        public Object get(String key) {
            return settings.get(prefix + key);
        }

        @Override
        public Object put(String key, Object value) {
            return settings.put(prefix + key, value);
        }

        @Override
        public Object remove(String key) {
            return settings.remove(prefix + key);
        }

        public String getString(String key, String defaultValue) {
            Object value = get(key);
            return value == null ? defaultValue : (String) value;
        }
    }

    /**
     * Jespa properties taken from the settings when the filter initialises Jespa
     * (NtlmFilterComponent.initMapFromSettings): Jespa property name -> settings key. The bind
     * string is replaced there by the domain of the node's computer account; the additional
     * parameters are then split into further Jespa properties.
     */
    public static class Config {
        public static final Map<String, String> jespaNameToValue;

        static {
            Map<String, String> map = new LinkedHashMap<>();
            map.put("jespa.bindstr", BIND_STRING);
            map.put("jespa.log.level", JESPA_LOG_LEVEL);
            map.put("additionalParameters", ADDITIONAL_PARAMETERS);
            jespaNameToValue = Collections.unmodifiableMap(map);
        }
    }
}
