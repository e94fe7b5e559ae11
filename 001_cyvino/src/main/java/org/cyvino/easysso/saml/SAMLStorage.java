/*
 * Keeps SAML identity-provider settings as one JSON document in plugin settings, Base64-encoded
 * with a marker, and serves a parsed SAMLData through a cluster cache whose supplier reads and
 * parses that text. putIntoDatabase parses its input first, so malformed JSON raises
 * SAMLParserException before anything is stored, then resets the cache so the next read parses
 * again. Every read of the stored text passes through convertData, which upgrades documents that
 * lack a version field and can strip private keys. Request-aware lookups choose an entity by its
 * IP filters, and the text getters fall back to the first entity or to defaults.
 */
package org.cyvino.easysso.saml;

import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.cache.CachedReference;
import com.atlassian.cache.Supplier;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.json.jsonorg.JSONTokener;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import jakarta.annotation.Nonnull;
import jakarta.servlet.http.HttpServletRequest;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.filter.ipfilter.IPFilterData;
import org.cyvino.easysso.filter.ipfilter.IPFilterParserException;
import org.cyvino.easysso.filter.ipfilter.IPFilterTools;
import org.cyvino.easysso.ntlm.config.PluginSettings;

@Component
public class SAMLStorage {
    /**
     * Plugin-settings key under which the whole JSON document is stored.
     */
    private static final String SAML_SETTINGS = "saml.settings";
    private static final String SAML_DATA_CACHE_KEY = "easysso.library.samlKey";
    public static final String BASE64_MARKER = "base64:";

    /**
     * Written into "version" by convertData after upgrading a document that has none; a document
     * with any version value is left as it is.
     */
    private static final int STORAGE_VERSION = 3;
    /**
     * Login and logout binding used when an IdP entry has no samlLoginBindingType or
     * samlLogoutBindingType.
     */
    private static final String BINDING_TYPE_DEFAULT_VALUE = SAMLEntity.BindingType.POST.toString();

    /**
     * Cached SAMLData, loaded lazily by SAMLDataSupplier and cleared by putIntoDatabase.
     */
    private CachedReference<SAMLData> samlCache;
    private PluginSettings pluginSettings;
    private final I18nResolver i18nResolver;

    private final static Logger log = Logger.getLogger(SAMLStorage.class);

    /**
     * The cache entry expires after six hours without access; it is remote and replicated by
     * invalidation, so a reset makes other nodes load again from plugin settings.
     */
    @Autowired
    public SAMLStorage(PluginSettingsFactory pluginSettingsFactory,
                       CacheManager cacheManager,
                       I18nResolver i18nResolver) {
        pluginSettings = new PluginSettings(pluginSettingsFactory);
        this.i18nResolver = i18nResolver;
        samlCache = cacheManager.getCachedReference(SAML_DATA_CACHE_KEY,
                new SAMLDataSupplier(),
                new CacheSettingsBuilder()
                        .expireAfterAccess(6, TimeUnit.HOURS)
                        .remote()
                        .replicateViaInvalidation()
                        .build()
        );
    }

    /**
     * Cache loader: on a miss it reads and parses the stored settings, and falls back to default
     * data when nothing is stored or parsing fails.
     */
    private class SAMLDataSupplier implements Supplier<SAMLData> {
        @Override
        @Nonnull
        public SAMLData get() {
            return getSAMLDataFromDatabase();
        }
    }

    /**
     * Sets samlAllow to the string "true" or "false" on every IdP entry and saves the document
     * again. It reads with sensitive data, so private keys survive the rewrite. A document without
     * idps is saved unchanged except for the version field that convertData added.
     */
    public void toggleSAML(boolean enable) {
        String data = getFromDatabaseWithSensitiveData();
        if (data == null) {
            log.error("Could not change SAML status to " + enable + ": no SAML settings saved");
            return;
        }
        try {
            // The text has already been through convertData, so a stored top-level array arrives
            // here wrapped in an object under "idps".
            JSONObject jsonData = new JSONObject(data);
            if (jsonData.has("idps")) {
                final JSONArray idps = jsonData.getJSONArray("idps");
                for (JSONObject idp : idps.objects()) {
                    idp.put("samlAllow", String.valueOf(enable));
                }
            }
            // Validation, storing and the cache reset all happen inside putIntoDatabase, so the
            // new flag is seen on the next cache read.
            putIntoDatabase(jsonData.toString());
        } catch (SAMLParserException e) {
            log.error("Could not change SAML status to " + enable, e);
        }
    }

    /**
     * Builds one SAMLEntity for each object in idps, keeping their order. A missing key takes the
     * default shown at its call. Null input and malformed JSON both become SAMLParserException,
     * and a document without idps yields a SAMLData with no entities.
     */
    private SAMLData parseData(String data) throws SAMLParserException {
        if (data == null) {
            throw new SAMLParserException("No input data, cannot parse null");
        }
        try {
            final SAMLData samlConvertedData = new SAMLData();
            final JSONObject jsonData = new JSONObject(data);
            if (jsonData.has("idps")) {
                final JSONArray idps = jsonData.getJSONArray("idps");
                for (JSONObject idp : idps.objects()) {
                    final SAMLEntity samlEntity = new SAMLEntity();
                    // Flags are stored as strings and are true only for exactly "true"; "TRUE" or
                    // "yes" gives false.
                    samlEntity.setSamlAllow("true".equals(getJsonString(idp, "samlAllow", "false")));
                    try {

                        // Whitelist and blacklist come from comma-separated range lists. A missing
                        // key leaves that list as IPFilterData has it, and any range that fails to
                        // parse aborts the whole parse.
                        IPFilterData ipFilterData = new IPFilterData();
                        if (idp.has("samlIPFilter")) {
                            String ipFilter = getJsonString(idp, "samlIPFilter", "");
                            ipFilterData.setRangeParsedWhiteList(IPFilterTools.parseCommaSeparatedRangeList(ipFilter));
                        }
                        if (idp.has("samlBlackListIPFilter")) {
                            String ipBlacklistFilter = getJsonString(idp, "samlBlackListIPFilter", "");
                            ipFilterData.setRangeParsedBlackList(IPFilterTools.parseCommaSeparatedRangeList(ipBlacklistFilter));
                        }
                        samlEntity.setSamlIPFilter(ipFilterData);

                        // A second, separate filter pair. isSAMLEnabled and isSAMLEndpointAllowed
                        // test this one, while getEntityByRequest tests the first.
                        IPFilterData ipEPFilterData = new IPFilterData();
                        if (idp.has("samlEPIPFilter")) {
                            String ipEPFilter = getJsonString(idp, "samlEPIPFilter", "");
                            ipEPFilterData.setRangeParsedWhiteList(IPFilterTools.parseCommaSeparatedRangeList(ipEPFilter));
                        }
                        if (idp.has("samlEPBlackListIPFilter")) {
                            String ipBlacklistFilter = getJsonString(idp, "samlEPBlackListIPFilter", "");
                            ipEPFilterData.setRangeParsedBlackList(IPFilterTools.parseCommaSeparatedRangeList(ipBlacklistFilter));
                        }
                        samlEntity.setSamlEPIPFilter(ipEPFilterData);
                    } catch (IPFilterParserException e) {
                        throw new SAMLParserException("Can't parse IP filter");
                    }

                    // samlX509Cert may be a JSON array of strings or a single string; both become
                    // a list, and an absent key gives an empty list.
                    List<String> certificates = new ArrayList<>();
                    if (idp.has("samlX509Cert")) {
                        final Object certs = idp.get("samlX509Cert");
                        if (certs instanceof JSONArray) {
                            for(Object cert : (JSONArray) certs) {
                                certificates.add((String) cert);
                            }
                        } else {
                            certificates.add(getJsonString(idp, "samlX509Cert", ""));
                        }
                    }

                    samlEntity.setSamlX509Cert(certificates);

                    // samlDisplayButton is read from the top-level document, not from the IdP
                    // entry, so every entity gets the same value.
                    samlEntity.setSamlLoginButton("true".equals(getJsonString(jsonData, "samlDisplayButton", "false")));
                    samlEntity.setSamlCreateUser("true".equals(getJsonString(idp, "samlCreateUser", "false")));
                    samlEntity.setSamlUseDefaultGroupNewUser("true".equals(getJsonString(idp, "samlUseDefaultGroupNewUser", "false")));
                    samlEntity.setSamlUseGroups("true".equals(getJsonString(idp, "samlUseGroups", "false")));
                    samlEntity.setSamlUseDefaultGroupExistingUser("true".equals(getJsonString(idp, "samlUseDefaultGroupExistingUser", "false")));
                    samlEntity.setSamlSyncGroups("true".equals(getJsonString(idp, "samlSyncGroups", "false")));
                    samlEntity.setSamlCreateGroups("true".equals(getJsonString(idp, "samlCreateGroups", "false")));
                    samlEntity.setSamlIgnoreGroups(getJsonString(idp, "samlIgnoreGroups", ""));
                    samlEntity.setSamlDefaultGroups(getJsonString(idp, "samlDefaultGroup", ""));
                    samlEntity.setSamlPostBindingURL(getJsonString(idp, "samlPostBindingURL", ""));
                    samlEntity.setSamlRedirectBindingURL(getJsonString(idp, "samlRedirectBindingURL", ""));
                    samlEntity.setSamlLogoutPostURL(getJsonString(idp, "samlLogoutPostURL", ""));
                    samlEntity.setSamlLogoutRedirectURL(getJsonString(idp, "samlLogoutRedirectURL", ""));
                    samlEntity.setSamlLogoutRequestSignature("true".equals(getJsonString(idp, "samlLogoutRequestSignature", "false")));
                    samlEntity.setSamlLogoutResponseSignature("true".equals(getJsonString(idp, "samlLogoutResponseSignature", "false")));
                    // A missing binding type falls back to POST's string form before
                    // BindingType.getType converts it.
                    final String loginBindingType = getJsonString(idp, "samlLoginBindingType", BINDING_TYPE_DEFAULT_VALUE);
                    samlEntity.setSamlLoginBindingType(SAMLEntity.BindingType.getType(loginBindingType));
                    final String logoutBindingType = getJsonString(idp, "samlLogoutBindingType", BINDING_TYPE_DEFAULT_VALUE);
                    samlEntity.setSamlLogoutBindingType(SAMLEntity.BindingType.getType(logoutBindingType));
                    samlEntity.setSamlMetadata(getJsonString(idp, "samlMetadata", ""));
                    samlEntity.setSamlUIDAttribute(getJsonString(idp, "samlUIDAttribute", ""));
                    samlEntity.setSamlEmailAttribute(getJsonString(idp, "samlEmailAttribute", ""));
                    samlEntity.setSamlFullNameAttribute(getJsonString(idp, "samlFullNameAttribute", ""));
                    samlEntity.setSamlFirstNameAttribute(getJsonString(idp, "samlFirstNameAttribute", ""));
                    samlEntity.setSamlLastNameAttribute(getJsonString(idp, "samlLastNameAttribute", ""));
                    samlEntity.setSamlGroupsAttribute(getJsonString(idp, "samlGroupsAttribute", ""));
                    samlEntity.setSamlUpdateEmailAttribute("true".equals(getJsonString(idp, "samlUpdateEmailAttribute", "false")));
                    samlEntity.setSamlUpdateFullNameAttribute("true".equals(getJsonString(idp, "samlUpdateFullNameAttribute", "false")));
                    samlEntity.setSamlEntityID(getJsonString(idp, "samlEntityID", ""));
                    // A missing or non-numeric value gives a skew of 0.
                    samlEntity.setSamlTimeSkew(getJsonInt(idp, "samlTimeSkew", 0));
                    samlEntity.setSamlStopSSO("true".equals(getJsonString(idp, "samlStopSSO", "false")));
                    samlEntity.setSamlEnableEndpoints("true".equals(getJsonString(idp, "samlEnableEndpoints", "false")));
                    samlEntity.setSamlIgnoreLogin("true".equals(getJsonString(idp, "samlIgnoreLogin", "false")));
                    samlEntity.setSamlExcludeSD("true".equals(getJsonString(idp, "samlExcludeSD", "false")));
                    samlEntity.setSamlParseUsername("true".equals(getJsonString(idp, "samlParseUsername", "false")));
                    samlEntity.setSamlSignSPLoginRequest("true".equals(getJsonString(idp, "samlSignSPLoginRequest", "false")));
                    samlEntity.setSamlSignSPLogoutRequest("true".equals(getJsonString(idp, "samlSignSPLogoutRequest", "false")));
                    samlEntity.setSamlSignSPLogoutResponse("true".equals(getJsonString(idp, "samlSignSPLogoutResponse", "false")));
                    samlEntity.setSamlEncryptAssertions("true".equals(getJsonString(idp, "samlEncryptAssertions", "false")));
                    samlEntity.setSamlParsePattern(getJsonString(idp, "samlParsePattern", ""));
                    samlEntity.setSamlUsernameExpression(getJsonString(idp, "samlUsernameExpression", ""));
                    samlEntity.setSamlLoginButtonText(getJsonString(idp, "samlLoginButtonText", ""));
                    samlEntity.setSamlFailureContactText(getJsonString(idp, "samlFailureContactText", ""));
                    samlEntity.setSamlRedirectMessageText(getJsonString(idp, "samlRedirectMessageText", ""));
                    samlEntity.setSamlExcludes(getJsonString(idp, "samlExcludes", ""));
                    // The default action here is "hidden", and the placement and style below
                    // default to "above" and "highlighted_blue".
                    samlEntity.setSamlLoginNotPossibleAction(getJsonString(idp, "samlLoginNotPossible", "hidden"));
                    samlEntity.setSamlRemovePasswordField("true".equals(getJsonString(idp, "samlRemovePasswordField", "false")));
                    samlEntity.setSamlLoginPlacement(getJsonString(idp, "samlLoginPlacement", "above"));
                    samlEntity.setSamlLoginLookFeel(getJsonString(idp, "samlLoginLookFeel", "highlighted_blue"));
                    samlEntity.setSPCertificateValue(getJsonString(idp, "samlSPCertificate", ""));
                    // The private key is present only when the text was read with sensitive data,
                    // as the cache loader does.
                    samlEntity.setPrivateKeyValue(getJsonString(idp, "samlPrivateKey", ""));
                    samlConvertedData.addEntity(samlEntity);
                }
            }
            return samlConvertedData;
        } catch (JSONException e) {
            throw new SAMLParserException("Can't parse", e);
        }
    }

    /**
     * Any JSONException from getString, such as a missing key, returns the default instead.
     */
    public String getJsonString(JSONObject idp, String key, String defaultValue) {
        try {
            return idp.getString(key);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * Catches every exception, so a missing key and an unparsable value both give the default.
     */
    private int getJsonInt(JSONObject idp, String key, int defaultValue) {
        try {
            return idp.getInt(key);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * The parse result is discarded: parsing only validates, so invalid input throws before the
     * stored value or the cache changes. The raw input is what gets stored, and conversion happens
     * again on each read.
     */
    public void putIntoDatabase(String data) throws SAMLParserException {
        parseData(data);
        pluginSettings.put(SAML_SETTINGS, SAMLUtilities.encodeBase64WithMarker(data));
        samlCache.reset();
    }

    public String getFromDatabaseWithSensitiveData() {
        return getFromDatabase(false);
    }

    public String getFromDatabaseWithoutSensitiveData() {
        return getFromDatabase(true);
    }

    /**
     * Returns null when nothing is stored. Otherwise it returns the decoded, converted text, or
     * the decoded text as is if conversion fails.
     */
    private String getFromDatabase(boolean removeSensitiveData) {
        String unparsedData = (String) pluginSettings.get(SAML_SETTINGS);
        if (unparsedData != null) {
            unparsedData = convertData(SAMLUtilities.decodeBase64WithMarker(unparsedData), removeSensitiveData);
        }
        return unparsedData;
    }

    /**
     * A parse failure is logged only at debug level and replaced by default data, so the cache
     * never holds null.
     */
    public SAMLData getSAMLDataFromDatabase() {
        log.debug("Supplying SAMLData from database");
        final String unparsedData = getFromDatabaseWithSensitiveData();
        if (unparsedData != null) {
            try {
                return parseData(unparsedData);
            } catch (SAMLParserException e) {
                log.debug("Error occurred parsing the SAML configuration retrieved from the database", e);
            }
        }
        return getDefaultData();
    }

    /**
     * When no entity's IP filter accepts the request, this uses the first entity instead and
     * returns its stored text unchanged.
     */
    public String getLocalizedLoginButtonText(HttpServletRequest httpServletRequest) {
        SAMLEntity samlEntity = getEntityByRequest(httpServletRequest);
        if (samlEntity == null) {
            samlEntity = getSAMLEntity();
        }
        return samlEntity.getSamlLoginButtonText();
    }

    public String getLocalizedFailureContactText(HttpServletRequest httpServletRequest) {
        SAMLEntity samlEntity = getEntityByRequest(httpServletRequest);
        if (samlEntity == null) {
            samlEntity = getSAMLEntity();
        }
        return samlEntity.getSamlFailureContactText();
    }

    /**
     * Reads the first entity's redirect text as Java properties. It tries the key with the request
     * language appended, then the plain key, then an i18n default. For a German locale it first
     * looks up "easysso.saml.login.redirect.text.de". If loading fails, the raw text is returned.
     */
    public String getLocalizedRedirectText(HttpServletRequest httpServletRequest) {
        SAMLEntity samlEntity = getSAMLEntity();
        Properties redirectMessageText;
        try {
            redirectMessageText = new Properties();
            redirectMessageText.load(new StringReader(samlEntity.getSamlRedirectMessageText()));
        } catch (Exception e) {
            return samlEntity.getSamlRedirectMessageText();
        }

        String lang = "";
        Locale locale = httpServletRequest.getLocale();
        if (locale != null) {
            String language = locale.getLanguage();
            if (language != null) {
                // An empty language, as with Locale.ROOT, gives the suffix "." and its key; that
                // key is unlikely to exist, so the lookup falls through to the plain key.
                lang = "." + language;
            }
        }
        String text = redirectMessageText.getProperty("easysso.saml.login.redirect.text" + lang);
        if (text == null) {
            text = redirectMessageText.getProperty("easysso.saml.login.redirect.text");
        }
        if (text == null) {
            text = i18nResolver.getText("easysso.saml.default.redirect.text");
        }
        return text;
    }

    /**
     * Returns the first entity, in stored order, whose IP filter does not ignore the request. It
     * returns null when the request is null, no entity matches, or there are no entities.
     */
    public SAMLEntity getEntityByRequest(HttpServletRequest httpServletRequest) {
        SAMLData samlData = getAllSettings();
        for (SAMLEntity samlEntity : samlData.getEntities()) {
            if (samlEntity.getSamlIPFilter() != null && httpServletRequest != null) {
                if (!IPFilterTools.isRequestToIgnore(httpServletRequest, samlEntity.getSamlIPFilter())) {
                    return samlEntity;
                }
            }
        }
        return null;
    }

    /**
     * Only the first entity with a non-null endpoint filter decides, because the loop returns
     * there. With a null request or no entities the result is false.
     */
    public boolean isSAMLEnabled(HttpServletRequest httpServletRequest) {
        SAMLData samlData = getAllSettings();
        for (SAMLEntity samlEntity : samlData.getEntities()) {
            if (samlEntity.getSamlEPIPFilter() != null && httpServletRequest != null) {
                return samlEntity.isSamlAllow() && !IPFilterTools.isRequestToIgnore(httpServletRequest, samlEntity.getSamlEPIPFilter());
            }
        }
        return false;
    }

    /**
     * Decided as in isSAMLEnabled, by the first entity with an endpoint filter, but using the
     * enable-endpoints flag.
     */
    public boolean isSAMLEndpointAllowed(HttpServletRequest httpServletRequest) {
        SAMLData samlData = getAllSettings();
        for (SAMLEntity samlEntity : samlData.getEntities()) {
            if (samlEntity.getSamlEPIPFilter() != null && httpServletRequest != null) {
                return samlEntity.isSamlEnableEndpoints() && !IPFilterTools.isRequestToIgnore(httpServletRequest, samlEntity.getSamlEPIPFilter());
            }
        }
        return false;
    }

    /**
     * Always returns the first entity. With no stored entities it builds a fresh default each
     * call, which is neither cached nor stored.
     */
    public SAMLEntity getSAMLEntity() {
        SAMLData samlData = getAllSettings();
        if (samlData.getEntities().size() == 0) {
            // This means there is no data in the database yet so we'll provide some fresh samlData
            samlData = getDefaultData();
        }
        return samlData.getEntities().get(0);
    }

    /**
     * The new entity's initial text values are passed to the resolver as keys and replaced with
     * the resolved text.
     */
    private SAMLData getDefaultData() {
        final SAMLData samlData = new SAMLData();
        final SAMLEntity samlEntity = new SAMLEntity();
        samlEntity.setSamlLoginButtonText(i18nResolver.getText(samlEntity.getSamlLoginButtonText()));
        samlEntity.setSamlFailureContactText(i18nResolver.getText(samlEntity.getSamlFailureContactText()));
        samlEntity.setSamlRedirectMessageText(i18nResolver.getText(samlEntity.getSamlRedirectMessageText()));
        samlData.addEntity(samlEntity);
        return samlData;
    }

    /**
     * Returns an empty string when toJSON yields null.
     */
    public String getDefaultUnparsedData() {
        JSONObject jsonObject = getDefaultData().toJSON();
        return jsonObject != null ? jsonObject.toString() : "";
    }

    /**
     * Calls the supplier, and so the database, on a cache miss.
     */
    public SAMLData getAllSettings() {
        return samlCache.get();
    }

    /**
     * Accepts a bare top-level array by wrapping it under "idps". It upgrades documents without
     * "version" and optionally removes samlPrivateKey. On any exception the input is returned
     * unchanged.
     */
    public String convertData(String data, boolean removeSensitiveData) {
        String newData = data;
        try {
            JSONTokener tokener = new JSONTokener(data);
            Object value = tokener.nextValue();
            JSONObject newObject = new JSONObject();
            if (value instanceof JSONArray) {
                // The array is parsed again from the full text; the tokener's value is used only
                // to learn its type.
                final JSONArray jsonArray = new JSONArray(data);
                newObject.put("idps", jsonArray);
            } else {
                newObject = (JSONObject) value;
            }
            // An unversioned document without "idps" makes getJSONArray throw, so the original
            // text is returned unconverted.
            if (!newObject.has("version")) {
                JSONArray array = newObject.getJSONArray("idps");
                final int l = array.length();
                for (int i = 0; i < l; i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    // Older entries that set a default group but no create-user flag are treated
                    // as creating users.
                    if (!jsonObject.has("samlCreateUser") && jsonObject.has("samlDefaultGroup")) {
                        jsonObject.put("samlCreateUser", "true");
                    }
                    if (!jsonObject.has("samlFailureContactText")) {
                        jsonObject.put("samlFailureContactText", i18nResolver.getText("We are unable to log you in/out. Please contact the Administrator for more details"));
                    }
                    String messageText;
                    if (jsonObject.has("samlRedirectMessageText")) {
                        messageText = jsonObject.getString("samlRedirectMessageText");
                        // Rewrites the text into properties form. "Redirecting" becomes
                        // "easysso.saml.login.redirect.text=Redirecting". The bare key is first
                        // resolved through i18n and then prefixed. Text that already starts with
                        // the key and "=" after trimming is kept.
                        if (!messageText.trim().startsWith("easysso.saml.login.redirect.text=")) {
                            if (messageText.equals("easysso.saml.login.redirect.text")) {
                                messageText = i18nResolver.getText("easysso.saml.login.redirect.text");
                            }
                            messageText = "easysso.saml.login.redirect.text=" + messageText;
                        }
                    } else {
                        // When there is no message, the resolved text is stored without the key
                        // prefix.
                        messageText = i18nResolver.getText("easysso.saml.login.redirect.text");
                    }
                    jsonObject.put("samlRedirectMessageText", messageText);
                }
                // Reads never write back, so an unversioned stored document is upgraded again on
                // each read until converted text is saved through putIntoDatabase.
                newObject.put("version", STORAGE_VERSION);
            }

            // Only samlPrivateKey is removed; samlSPCertificate and all other fields remain.
            if (removeSensitiveData) {
                if (newObject.has("idps")) {
                    final JSONArray idps = newObject.getJSONArray("idps");
                    for (JSONObject idp : idps.objects()) {
                        if (idp.has("samlPrivateKey")) {
                            idp.remove("samlPrivateKey");
                        }
                    }
                }
            }
            newData = newObject.toString();
        } catch (Exception e) {
            log.debug("Can't parse converted data");
        }
        return newData;
    }
}
