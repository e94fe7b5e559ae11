/*
 * Decides whether a User-Agent string should be ignored, using the parsed settings that
 * UserAgentStorageComponent.getData() returns. It also renders a user agent as the six-field comma
 * line used by the rule texts. isUserAgentToIgnore parses the string with the useragentutils
 * UserAgent class, then combines three tests: the allow list, the excluded rules and the regex
 * patterns. Rule holds one rule line's six criteria and decides by itself whether a parsed agent
 * fits them.
 */
package org.cyvino.easysso.filter.useragentfilter;

import eu.bitwalker.useragentutils.Browser;
import eu.bitwalker.useragentutils.BrowserType;
import eu.bitwalker.useragentutils.DeviceType;
import eu.bitwalker.useragentutils.OperatingSystem;
import eu.bitwalker.useragentutils.UserAgent;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserAgentFilterComponent
{
    private static final Logger log = Logger.getLogger(UserAgentFilterComponent.class);

    private final UserAgentStorageComponent userAgentStorageComponent;

    @Autowired
    public UserAgentFilterComponent(UserAgentStorageComponent userAgentStorageComponent)
    {
        this.userAgentStorageComponent = userAgentStorageComponent;
    }

    /**
     * Returns true when the agent is missing from a non-empty allow list, or matches an excluded
     * rule, or matches a regex. Example: with an allow list holding only a COMPUTER,WINDOWS rule,
     * an Android phone agent makes isWhitelisted false, so it is ignored with no further checks.
     * With an empty allow list, the same agent is ignored only if an excluded rule or pattern
     * matches.
     */
    public boolean isUserAgentToIgnore(String userAgentString)
    {
        if (log.isDebugEnabled())
        {
            log.debug("User Agent: " + userAgentString);
        }
        // With all three lists empty, nothing is ignored and the string is not even parsed.
        if (whiteListIsEmpty() && regexpIsEmpty() && blackListIsEmpty())
        {
            return false;
        }

        // The || chain below stops at the first true, so excluded rules are checked only for
        // allowed agents, and regexes only when no excluded rule matched.
        UserAgent userAgent = new UserAgent(userAgentString);
        // if an agent is in the whitelist and its not on the blacklist,
        // we don't ignore it.
        return (!isWhitelisted(userAgent) ||
                isBlacklisted(userAgent) ||
                isBlacklistedByRegex(userAgentString));
    }

    /**
     * Each helper calls getData() again instead of holding one snapshot, so a single check may
     * call it several times.
     */
    private boolean whiteListIsEmpty()
    {
        return userAgentStorageComponent.getData().getRuleObjects().isEmpty();
    }

    private boolean blackListIsEmpty()
    {
        return userAgentStorageComponent.getData().getExcludeRuleObjects().isEmpty();
    }

    private boolean regexpIsEmpty()
    {
        return userAgentStorageComponent.getData().getRegexs().isEmpty();
    }

    /**
     * An empty allow list counts as a match, so it permits every agent; otherwise the first
     * matching rule wins.
     */
    private boolean isWhitelisted(UserAgent ua)
    {
        List<UserAgentFilterComponent.Rule> ruleObjects = userAgentStorageComponent.getData().getRuleObjects();

        if (whiteListIsEmpty())
        {
            log.debug("empty rules, ignoring nothing");
            return true;
        }

        if (log.isDebugEnabled())
        {
            log.debug("matchAgainstRules: " + ruleObjects);
        }
        
        for (UserAgentFilterComponent.Rule r : ruleObjects)
        {
            if (r.compareToUA(ua))
            {
                if (log.isDebugEnabled())
                {
                    log.debug("Matched Rule, Rule: " + r + " Matches user agent: " + ua.toString());
                }
                return true;
            }
        }
        if (log.isDebugEnabled())
        {
            log.debug("No Rule Matches user agent: " + ua.toString());
        }
        return false;
    }

    /**
     * Uses matches(), so a pattern must cover the whole string: 'bot' does not match
     * 'Googlebot/2.1', but '.*bot.*' does.
     */
    private boolean isBlacklistedByRegex(String userAgentString)
    {
        if (regexpIsEmpty())
        {
            log.debug("Empty regexps, ignoring nothing");
            return false;
        }

        for (Pattern p : userAgentStorageComponent.getData().getRegexs())
        {
            if (log.isDebugEnabled())
            {
                log.debug("pattern: " + p);
            }
            if (p != null && p.matcher(userAgentString).matches())
            {
                if (log.isDebugEnabled())
                {
                    log.debug("user agent: '" + userAgentString + "' matches regex: '" + p.toString() + "'.");
                }
                return true;
            }
        }

        if (log.isDebugEnabled())
        {
            log.debug("no regex match for user agent: " + userAgentString);
        }
        return false;
    }

    /**
     * True on the first excluded rule that matches; an empty list excludes nothing.
     */
    private boolean isBlacklisted(UserAgent userAgent)
    {
        if (blackListIsEmpty())
        {
            log.debug("empty rules, ignoring nothing");
            return false;
        }

        for (UserAgentFilterComponent.Rule r : userAgentStorageComponent.getData().getExcludeRuleObjects())
        {
            if (r.compareToUA(userAgent))
            {
                if (log.isDebugEnabled())
                {
                    log.debug("Matched Excluded Rule, Rule: " + r + " Matches user agent: " + userAgent.toString());
                }
                return true;
            }
        }
        if (log.isDebugEnabled())
        {
            log.debug("No Excluded Rule Matches user agent: " + userAgent.toString());
        }
        return false;
    }

    /**
     * Builds the six-field line device type, OS group, OS, browser type, browser group, browser,
     * in the order of Rule's constructor and of the rule texts. A missing OS or browser, or a
     * missing type or group, becomes an empty field, so the result always has five commas. For
     * example, a null browser gives a line ending in ',,,'.
     */
    public String getParsedUserAgent(String userAgentString) {
        UserAgent userAgent = new UserAgent(userAgentString);
        OperatingSystem operatingSystem = userAgent.getOperatingSystem();
        Browser browser = userAgent.getBrowser();

        // os info
        String deviceType = "";
        String operationSystemFamily = "";
        String operationSystemName = "";

        // browser info
        String browserType = "";
        String browserFamily = "";
        String browserVersion = "";

        if (operatingSystem != null) {
            deviceType = operatingSystem.getDeviceType() == null? "":operatingSystem.getDeviceType().toString();
            operationSystemFamily = operatingSystem.getGroup() == null? "":operatingSystem.getGroup().toString();
            // The exact OS and browser fields use the detected value itself, while the family
            // fields use its group.
            operationSystemName = operatingSystem.toString();
        }

        if(browser != null) {
            browserType = browser.getBrowserType() == null? "":browser.getBrowserType().toString();
            browserFamily = browser.getGroup() == null? "":browser.getGroup().toString();
            browserVersion = browser.toString();
        }

        return deviceType + "," + operationSystemFamily + "," + operationSystemName + "," +
                browserType + "," + browserFamily + "," + browserVersion;
    }

    /**
     * One rule line as six optional criteria; a null criterion matches anything, and every
     * non-null one must match for the rule to match.
     */
    public static class Rule implements Serializable
    {
        private static final long serialVersionUID = -3357952873207002020L;
        private DeviceType deviceType;
        private OperatingSystem osFamily;
        private OperatingSystem os;
        private BrowserType browserType;
        private Browser browserFamily;
        private Browser browserVersion;
        
        public Rule(DeviceType deviceType, OperatingSystem osFamily, OperatingSystem os,
                    BrowserType browserType, Browser browserFamily, Browser browserVersion)
        {
            this.deviceType = deviceType;
            this.osFamily = osFamily;
            this.os = os;
            this.browserType = browserType;
            this.browserFamily = browserFamily;
            this.browserVersion = browserVersion;
        }

        /**
         * Checks the criteria in order and fails on the first mismatch. Family fields are compared
         * with the group of the detected OS or browser, and the others with the detected value
         * itself. Example: a rule with only WINDOWS as OS family, WEB_BROWSER as browser type and
         * CHROME as browser family matches any Chrome web browser on any Windows version.
         */
        public boolean compareToUA(UserAgent ua)
        {
            if (deviceType != null && !deviceType.equals(ua.getOperatingSystem().getDeviceType()))
            {
                return false;
            }

            if (osFamily != null && !(osFamily.equals(ua.getOperatingSystem().getGroup())))
            {
                return false;
            }

            if (os != null && !(os.equals(ua.getOperatingSystem())))
            {
                return false;
            }

            if (browserType != null && !(browserType.equals(ua.getBrowser().getBrowserType())))
            {
                return false;
            }

            if (browserFamily != null && !(browserFamily.equals(ua.getBrowser().getGroup())))
            {
                return false;
            }

            if (browserVersion != null && !(browserVersion.equals(ua.getBrowser())))
            {
                return false;
            }
            return true;
        }

        @Override
        public String toString()
        {
            return "device type: " + deviceType + ". os family: " + osFamily + ". browserType: " + browserType +
                    ". browser family: " + browserFamily + ". browser: " + browserVersion;
        }
        
        public DeviceType getDeviceType()
        {
            return deviceType;
        }

        public void setDeviceType(DeviceType deviceType)
        {
            this.deviceType = deviceType;
        }

        public OperatingSystem getOsFamily()
        {
            return osFamily;
        }

        public void setOsFamily(OperatingSystem osFamily)
        {
            this.osFamily = osFamily;
        }

        public OperatingSystem getOs()
        {
            return os;
        }

        public void setOs(OperatingSystem os)
        {
            this.os = os;
        }

        public BrowserType getBrowserType()
        {
            return browserType;
        }

        public void setBrowserType(BrowserType browserType)
        {
            this.browserType = browserType;
        }

        public Browser getBrowserFamily()
        {
            return browserFamily;
        }

        public void setBrowserFamily(Browser browserFamily)
        {
            this.browserFamily = browserFamily;
        }

        public Browser getBrowserVersion()
        {
            return browserVersion;
        }

        public void setBrowserVersion(Browser browserVersion)
        {
            this.browserVersion = browserVersion;
        }
    }
}
