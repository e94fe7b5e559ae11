/*
 * Builds CustomAuthSettings from a JSON array kept in plugin settings, for use as a cache loader.
 * Each array element that is an object becomes one CustomAuthRule with its type, name, two option
 * flags and an IP whitelist parsed from a comma-separated string. While parsing, two summary flags
 * record whether any kept rule reads a username or disables NTLM. Bad input is mostly logged and
 * skipped. An empty or unparsable setting, or one that is not an array, gives settings with no
 * rules. A malformed element drops only that element.
 */
package org.cyvino.easysso.advancedfilter.supplier;

import com.atlassian.cache.Supplier;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.cyvino.easysso.customauth.CustomAuthRule;
import org.cyvino.easysso.customauth.CustomAuthSettings;
import org.cyvino.easysso.filter.ipfilter.IPFilterData;
import org.cyvino.easysso.filter.ipfilter.IPFilterParserException;
import org.cyvino.easysso.filter.ipfilter.IPFilterTools;
import org.cyvino.easysso.ntlm.config.PluginSettings;

public class CustomAuthSupplier implements Supplier<CustomAuthSettings> {
    public static final Logger log = Logger.getLogger(CustomAuthSupplier.class);
    private final PluginSettings pluginSettings;

    public CustomAuthSupplier(final PluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }

    @Override
    @Nonnull
    public CustomAuthSettings get() {
        CustomAuthSettings customAuthSettings = new CustomAuthSettings();
        String settingsString = pluginSettings.getString("org.cyvino.easysso.header.filtering", "");

        // An empty setting returns before any list is set; CustomAuthSettings.getParsedCustomAuth
        // then answers with an empty list, and both flags stay false.
        if (settingsString == null || settingsString.isEmpty()) {
            return customAuthSettings;
        }

        // Parse the Plugin Settings into a JsonElement
        JsonParser jsonParser = new JsonParser();
        JsonElement jsonElement;

        try {
            jsonElement = jsonParser.parse(settingsString);
        } catch (JsonSyntaxException e) {
            log.warn("Invalid JSON stored in plugin settings for custom headers authentication.");
            return customAuthSettings;
        }

        // Valid JSON that is not an array, such as an object or a lone string, is rejected as a
        // whole rather than read as a single rule.
        if (!jsonElement.isJsonArray()) {
            log.warn("Error parsing custom authentication JSON. customAuthRules does not contain a JsonArray");
            return customAuthSettings;
        }

        JsonArray customAuthArray = jsonElement.getAsJsonArray();
        // Rules collect here and are stored only after the loop, so once the array is reached the
        // result carries a list, possibly empty.
        List<CustomAuthRule> parsedRules = new ArrayList<>();

        // Parse the JSON array into a list of CustomAuthRules
        for (int i = 0; i < customAuthArray.size(); i++) {

            // A non-object element is logged with its index and skipped; later elements still
            // parse.
            if (customAuthArray.get(i).isJsonObject()) {

                JsonObject ruleJson = customAuthArray.get(i).getAsJsonObject();
                CustomAuthRule rule = new CustomAuthRule();

                // Every field is read before the summary flags are set and the rule is added. A
                // rule dropped by an exception therefore never raises a flag. A missing key makes
                // get return null and the next call throw NullPointerException. An unknown type
                // name makes valueOf throw IllegalArgumentException.
                try {
                    // Parse the type, name, and other settings for the CustomAuthRule
                    rule.setType(getType(ruleJson.get("type").getAsString()));
                    rule.setName(ruleJson.get("name").getAsString());
                    rule.setGetUsername(ruleJson.get("getUsername").getAsBoolean());
                    rule.setDisableNTLM(ruleJson.get("disableNTLM").getAsBoolean());

                    // Parse IPFilterData using the IPFilterTools.parseCommaSeparatedRangeList
                    String ipFilter = ruleJson.get("ipFilter").getAsString();
                    IPFilterData ipFilterData = new IPFilterData();

                    // A bad IP list is only logged; the rule is still kept, with an IPFilterData
                    // whose whitelist was never set.
                    try {
                        ipFilterData.setRangeParsedWhiteList(IPFilterTools.parseCommaSeparatedRangeList(ipFilter));
                    } catch (IPFilterParserException e) {
                        log.warn("Error parsing IP filter data from Custom Auth Settings", e);
                    }

                    rule.setIpFilter(ipFilterData);

                    // The flags are only ever raised, never cleared, so one rule with the option
                    // among many is enough to set them.
                    if (rule.isDisableNTLM()) {
                        customAuthSettings.setHasDisableNTLMRules(true);
                    }

                    if (rule.isGetUsername()) {
                        customAuthSettings.setHasGetUsernameRules(true);
                    }

                    parsedRules.add(rule);

                } catch (NullPointerException | IllegalArgumentException e) {
                    log.warn("Error parsing customAuthRules JSON", e);
                }

            } else {
                log.warn("Element " + i + " in customAuthArray does not contain a JsonObject");
            }
        }

        customAuthSettings.setParsedCustomAuth(parsedRules);

        return customAuthSettings;
    }

    /**
     * The input is upper-cased before lookup, so "header" and "Header" both map to HEADER. Any
     * other name throws IllegalArgumentException, which the rule loop catches.
     */
    private CustomAuthRule.Type getType(String typeString) {
        return CustomAuthRule.Type.valueOf(typeString.toUpperCase());
    }
}
