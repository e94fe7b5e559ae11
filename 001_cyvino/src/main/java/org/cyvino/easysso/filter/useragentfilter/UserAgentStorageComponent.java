/*
 * Reads three plain-text settings (include rules, exclude rules and custom regexes) from plugin
 * settings, using the built-in defaults when a key is absent. It parses them into rule objects and
 * compiled patterns and keeps the result in a cluster cached reference. getData returns the cached
 * value and runs UserAgentSupplier on a miss. resetCache drops the value, so the next getData
 * reloads from settings. parseRules and parseRegexs are public static and throw on invalid input,
 * so any caller can use them to check text.
 */
package org.cyvino.easysso.filter.useragentfilter;

import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.cache.CachedReference;
import com.atlassian.cache.Supplier;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import eu.bitwalker.useragentutils.Browser;
import eu.bitwalker.useragentutils.BrowserType;
import eu.bitwalker.useragentutils.DeviceType;
import eu.bitwalker.useragentutils.OperatingSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.ntlm.config.NTLMConfigResource;

/**
 * User agent storage component. Stores the configuration that
 * specifies excluded and included user-agent filter rules. It also
 * caches the results and stores them as a cached reference.
 *
 */
@Component
@ExportAsService(UserAgentStorageComponent.class)
public class UserAgentStorageComponent {

    private static final Logger log = Logger.getLogger(UserAgentStorageComponent.class);

    /**
     * Every line starts with '#', so parseRules returns an empty include list for this default.
     * The first line names the six comma-separated columns in the order parseRules reads them.
     */
    public static final String DEFAULT_RULES = "# Specify Device Type, OS Family, OS, Browser Type, Browser Family, Browser\n"
            + "# COMPUTER,WINDOWS,,WEB_BROWSER,IE,\n"
            + "# COMPUTER,WINDOWS,,WEB_BROWSER,FIREFOX,\n"
            + "# COMPUTER,WINDOWS,,WEB_BROWSER,CHROME,\n"
            + "# COMPUTER,WINDOWS,,WEB_BROWSER,SAFARI,\n\n";
    /**
     * A single comment line, so parseRegexs compiles no patterns from the default.
     */
    public static final String DEFAULT_REGEXS = "# Specify custom regexp to identify user-agents to ignore";
    /**
     * Three active exclude rules. In the first rule, empty columns become null and only the
     * browser type and browser family columns are set; the parsing is traced at the split in
     * parseRules.
     */
    public static final String DEFAULT_EXCLUDED_RULES = "# Specify custom excluded rules\n"
            + ",,,TOOL,DOWNLOAD,\n"
            + "UNKNOWN,UNKNOWN,UNKNOWN,UNKNOWN,UNKNOWN,UNKNOWN\n"
            + "UNKNOWN,UNKNOWN,UNKNOWN,ROBOT,BOT,BOT";

    /**
     * Name of the cached reference in the cache manager, shared by every node that uses the same
     * key.
     */
    private static final String CACHE_KEY = "org.cyvino.csso.useragent";
    private CachedReference<UserAgentData> userAgentCache;
    /**
     * Settings accessor scoped by the application's config key; the supplier reads through it each
     * time the cache misses.
     */
    private final NTLMConfigResource.InnerPluginSettings innerPluginSettings;

    /**
     * The cache expires one hour after the last access, is remote (cluster-wide) and replicates by
     * invalidation, so a reset on one node also clears the value on the others.
     */
    @Autowired
    public UserAgentStorageComponent(CacheManager cacheManager,
                                     PluginSettingsFactory pluginSettingsFactory,
                                     ApplicationInfoService applicationInfoService) {

        innerPluginSettings = new NTLMConfigResource.InnerPluginSettings(pluginSettingsFactory, applicationInfoService.getConfigKey());
        userAgentCache = cacheManager.getCachedReference(CACHE_KEY, new UserAgentSupplier(),
                new CacheSettingsBuilder()
                        .expireAfterAccess(1, TimeUnit.HOURS)
                        .remote()
                        .replicateViaInvalidation()
                        .build());
    }

    /**
     * Supplies the parsed user-agent data when it is not present in the cache.
     */
    private class UserAgentSupplier implements Supplier<UserAgentData> {
        /**
         * Runs only on a cache miss. UserAgentException must be unchecked, because this method
         * compiles without declaring it. Invalid stored text therefore throws out of getData
         * instead of returning data.
         */
        @Override
        public UserAgentData get() {
            log.debug("Supplying UserAgentData from database");
            // The config fields are never null here because defaults replace missing keys, so the
            // null branches of the parse methods are not reached from this path.
            UserAgentConfig config = getUserAgentConfigFromDatabase();
            UserAgentData userAgentData = new UserAgentData();
            userAgentData.setRuleObjects(parseUserAgentRules(config.getUserAgentRules()));
            userAgentData.setExcludeRuleObjects(parseExcludedUserAgentRules(config.getUserAgentExcludedRules()));
            userAgentData.setRegexs(parseRegexs(config.getUserAgentRegexs()));
            return userAgentData;
        }
    }

    /**
     * Returns the parsed user-agent results from the cache
     *
     * @return user-agent data from cached reference
     */
    public UserAgentData getData() {
        return userAgentCache.get();
    }

    /**
     * Get the plugin configuration from the database.
     * <p>
     * This method will set a default value if no value is available.
     * </p>
     *
     * @return a user-agent configuration
     */
    public UserAgentConfig getUserAgentConfigFromDatabase() {

        // Each key is handled the same way: a null value gets its default. A stored empty string
        // is not null, so it is kept and parses to an empty list.
        UserAgentConfig userAgentConfig = new UserAgentConfig();

        String rulesStr;
        // The cast assumes the stored value is a String; any other stored type throws
        // ClassCastException.
        rulesStr = (String) innerPluginSettings.get(".userAgentRules");
        if (rulesStr == null) {
            rulesStr = DEFAULT_RULES;
        }
        userAgentConfig.setUserAgentRules(rulesStr);

        String excludedRulesStr;
        excludedRulesStr = (String) innerPluginSettings.get(".userAgentExcludeRules");
        if (excludedRulesStr == null) {
            excludedRulesStr = DEFAULT_EXCLUDED_RULES;
        }
        userAgentConfig.setUserAgentExcludedRules(excludedRulesStr);

        String regexsString;
        regexsString = (String) innerPluginSettings.get(".userAgentRegexs");
        if (regexsString == null) {
            regexsString = DEFAULT_REGEXS;
        }
        userAgentConfig.setUserAgentRegexs(regexsString);

        return userAgentConfig;
    }

    /**
     * Resets the cached user-agent data
     */
    public void resetCache() {
        // Cached data only reloads on a miss or after expiry, so after the stored rules change
        // this must be called before getData returns the new rules.
        userAgentCache.reset();
    }

    /**
     * Gets user-agent filter rules and parses them from a string to a list of Rule objects.
     *
     * @param rulesStr user-agent rules as string
     * @return user-agent rules as list of objects.
     */
    public List<UserAgentFilterComponent.Rule> parseUserAgentRules(String rulesStr) throws UserAgentException {
        // Null gives an empty list here instead of reaching the IllegalArgumentException in
        // parseRules.
        if (rulesStr == null) {
            return new ArrayList<>();
        } else {
            return parseRules(rulesStr);
        }
    }

    /**
     * Gets user-agent excluded filter rules and parses them from a string to a list of Rule objects.
     *
     * @param rulesStr user-agent rules as string
     * @return user-agent rules as list of objects.
     */
    public List<UserAgentFilterComponent.Rule> parseExcludedUserAgentRules(String rulesStr) throws UserAgentException {
        // Same handling and the same parser as the include rules; only the caller decides that
        // these rules exclude.
        if (rulesStr == null) {
            return new ArrayList<>();
        } else {
            return parseRules(rulesStr);
        }
    }


    /**
     * Parses user agent filter rules in string to a list of objects.
     * It also validates rule input by user, and throws an exception for unknown values.
     *
     * @param rulesString user agent filter rules in a string
     * @return list of Rule objects with the user-agent filter rules
     */
    public static List<UserAgentFilterComponent.Rule> parseRules(String rulesString) throws UserAgentException {
        List<UserAgentFilterComponent.Rule> list = new ArrayList<>();

        if (null == rulesString) {
            throw new IllegalArgumentException("rulesString must not be null");
        }

        // With "\r\n" line endings each line keeps a trailing '\r', which the trim below removes.
        String[] rules = rulesString.split("\n");
        for (String rawLine : rules) {
            String line = rawLine.trim();
            // A line is skipped only when, after trimming, it is blank or begins with '#'. A '#'
            // later in a line is not treated as a comment.
            if (!line.startsWith("#") && !line.isEmpty()) {
                // Trailing empty strings are dropped by split and copyOf pads back to six. For
                // example, ",,,TOOL,DOWNLOAD," splits to ["","","","TOOL","DOWNLOAD"] and index 5
                // becomes null. Columns beyond the sixth are cut off without an error.
                String[] columns = Arrays.copyOf(line.split(","), 6);

                String deviceTypeName = columns[0];
                DeviceType deviceType;
                try {
                    // Whitespace-only columns become null, but other values are not trimmed.
                    // "COMPUTER, WINDOWS" passes " WINDOWS" to valueOf, which fails, and names
                    // must match enum constants exactly, including case.
                    deviceType = (null != deviceTypeName) && !deviceTypeName.isEmpty() && !deviceTypeName.trim().isEmpty() ? DeviceType.valueOf(deviceTypeName) : null;
                } catch (IllegalArgumentException e) {
                    if (log.isDebugEnabled()) {
                        log.debug("User entered unparsable rule sending back message. Failed to parse device type.");
                    }
                    // The message contains an HTML anchor to the enum's constant list, so where it
                    // is shown decides whether it renders as a link.
                    throw new UserAgentException("Device Type: " + deviceTypeName + " does not exist in user-agent-utils library. See <a " +
                            "href='http://bitwalker.eu/user-agent-utils/javadoc/eu/bitwalker/useragentutils/DeviceType.html#enum_constant_summary' target='_blank'>" +
                            "DeviceType</a>");
                }

                String osFamilyName = columns[1];
                OperatingSystem osFamily;
                try {
                    // Stores the group of the named constant, not the constant itself, so a
                    // specific OS named in this column becomes its family.
                    osFamily = (null != osFamilyName) && !osFamilyName.isEmpty() && !osFamilyName.trim().isEmpty() ?
                            OperatingSystem.valueOf(osFamilyName).getGroup() : null;
                } catch (IllegalArgumentException e) {
                    if (log.isDebugEnabled()) {
                        log.debug("User entered unparsable rule sending back message. Failed to parse OS family");
                    }
                    throw new UserAgentException("OS family: " + osFamilyName + " does not exist in user-agent-utils library. See <a " +
                            "href='http://bitwalker.eu/user-agent-utils/javadoc/eu/bitwalker/useragentutils/OperatingSystem.html#enum_constant_summary' target='_blank'>" +
                            "OperatingSystem</a>");
                }

                String osName = columns[2];
                OperatingSystem os;
                try {
                    // Unlike the family column, the exact OS constant is kept.
                    os = (null != osName) && !osName.isEmpty() && !osName.trim().isEmpty() ? OperatingSystem.valueOf(osName) : null;
                } catch (IllegalArgumentException e) {
                    if (log.isDebugEnabled()) {
                        log.debug("User entered unparsable rule sending back message. Failed to parse OS.");
                    }
                    throw new UserAgentException("OS: " + osName + " does not exist in user-agent-utils library. See <a " +
                            "href='http://bitwalker.eu/user-agent-utils/javadoc/eu/bitwalker/useragentutils/OperatingSystem.html#enum_constant_summary' target='_blank'>" +
                            "OperatingSystem</a>");
                }

                String browserTypeName = columns[3];
                BrowserType browserType;
                try {
                    browserType = (null != browserTypeName) && !browserTypeName.isEmpty() && !browserTypeName.trim().isEmpty() ? BrowserType.valueOf(browserTypeName) : null;
                } catch (IllegalArgumentException e) {
                    if (log.isDebugEnabled()) {
                        log.debug("User entered unparsable rule sending back message. Failed to parse browser type.");
                    }
                    throw new UserAgentException("Browser Type: " + browserTypeName + " does not exist in user-agent-utils library. See <a " +
                            "href='http://bitwalker.eu/user-agent-utils/javadoc/eu/bitwalker/useragentutils/BrowserType.html#enum_constant_summary' target='_blank'>" +
                            "BrowserType</a>");
                }

                String browserFamilyName = columns[4];
                Browser browserFamily;
                try {
                    // As with the OS family column, a specific browser constant is reduced to its
                    // group.
                    browserFamily = null != browserFamilyName && !browserFamilyName.isEmpty() && !browserFamilyName.trim().isEmpty()
                            ? Browser.valueOf(browserFamilyName).getGroup() : null;
                } catch (IllegalArgumentException e) {
                    if (log.isDebugEnabled()) {
                        log.debug("User entered unparsable rule sending back message. Failed to parse browser family.");
                    }
                    throw new UserAgentException("Browser Family: " + browserFamilyName + " does not exist in user-agent-utils library. See <a " +
                            "href='http://bitwalker.eu/user-agent-utils/javadoc/eu/bitwalker/useragentutils/Browser.html#enum_constant_summary' target='_blank'>" +
                            "Browser</a>");
                }

                String browserName = columns[5];
                Browser browserVersion;
                try {
                    // Keeps the exact Browser constant; no version string is parsed.
                    browserVersion = null != browserName && !browserName.isEmpty() && !browserName.trim().isEmpty()
                            ? Browser.valueOf(browserName) : null;
                } catch (IllegalArgumentException e) {
                    if (log.isDebugEnabled()) {
                        log.debug("User entered unparsable rule sending back message. Failed to parse browser version.");
                    }
                    throw new UserAgentException("Browser: " + browserName + " does not exist in user-agent-utils library. See <a " +
                            "href='http://bitwalker.eu/user-agent-utils/javadoc/eu/bitwalker/useragentutils/Browser.html#enum_constant_summary' target='_blank'>" +
                            "Browser</a>");
                }
                // One Rule per active line, in input order. Any bad column throws before this
                // point, so a single bad line rejects the whole text and no partial list is
                // returned.
                list.add(new UserAgentFilterComponent.Rule(deviceType, osFamily, os, browserType, browserFamily, browserVersion));
            }
        }
        return list;
    }

    /**
     * Parses regex in string to a list of objects.
     *
     * @param currentRegex regex in a string
     * @return list of regex objects
     */
    public static List<Pattern> parseRegexs(String currentRegex) throws PatternSyntaxException {
        // Each active line is trimmed and compiled whole, so a pattern cannot begin or end with
        // significant spaces and cannot start with '#'. Invalid syntax throws
        // PatternSyntaxException and discards the whole list.
        List<Pattern> regexList = new ArrayList<>();

        if (null == currentRegex) {
            return regexList;
        }

        for (String rawLine : currentRegex.split("\n")) {
            String line = rawLine.trim();
            if (!line.startsWith("#") && !line.isEmpty()) {
                regexList.add(Pattern.compile(line));
            }
        }

        return regexList;
    }
}
