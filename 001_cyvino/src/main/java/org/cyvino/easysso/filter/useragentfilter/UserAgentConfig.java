/*
 * Bean bound to the JSON of the user-agent admin resource. It holds three multi-line rule texts
 * that are validated and stored, plus two fields filled only when answering GET. A new instance
 * carries the default texts below.
 */
package org.cyvino.easysso.filter.useragentfilter;

import jakarta.xml.bind.annotation.XmlElement;

public class UserAgentConfig
{
    /**
     * Default allow-rule text: six comma-separated fields per line, in the order named by the
     * first line, with every example line starting with '#'.
     */
    @XmlElement
    private String userAgentRules = "# Specify Device Type, OS Family, OS, Browser Type, Browser Family, Browser\n" +
                                    "# COMPUTER,WINDOWS,,WEB_BROWSER,IE,\n" +
                                    "# COMPUTER,WINDOWS,,WEB_BROWSER,FIREFOX,\n" +
                                    "# COMPUTER,WINDOWS,,WEB_BROWSER,CHROME,\n" +
                                    "# COMPUTER,WINDOWS,,WEB_BROWSER,SAFARI,\n\n";

    /**
     * Default excluded rules in the same six-field layout; empty positions, such as the first
     * three in ',,,TOOL,DOWNLOAD,', leave those criteria unset.
     */
    @XmlElement
    private String userAgentExcludedRules = "# Specify custom excluded rules\n" +
                                            ",,,TOOL,DOWNLOAD,\n" +
                                            "UNKNOWN,UNKNOWN,UNKNOWN,UNKNOWN,UNKNOWN,UNKNOWN\n" +
                                            "UNKNOWN,UNKNOWN,UNKNOWN,ROBOT,BOT,BOT";
    @XmlElement
    private String userAgentRegexs = "# Specify custom regexp to identify user-agents to ignore";

    @XmlElement
    private String currentUserAgent = "";

    @XmlElement
    private String parsedRule = "";

    public String getUserAgentRules() {
        return userAgentRules;
    }

    public void setUserAgentRules(String rules) {
        userAgentRules = rules;
    }

    public String getUserAgentRegexs() {
        return userAgentRegexs;
    }

    public void setUserAgentRegexs(String regexs) {
        userAgentRegexs = regexs;
    }

    public void setUserAgentExcludedRules(String userAgentExcludedRules) {
        this.userAgentExcludedRules = userAgentExcludedRules;
    }

    public String getUserAgentExcludedRules() {
        return this.userAgentExcludedRules;
    }

    public void setCurrentUserAgent(String currentUserAgent) {
        this.currentUserAgent = currentUserAgent;
    }

    public void setParsedRule(String parsedRule) {
        this.parsedRule = parsedRule;
    }
}
