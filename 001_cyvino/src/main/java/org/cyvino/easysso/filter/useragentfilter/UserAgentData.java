/*
 * Parsed, in-memory form of the three rule texts that UserAgentFilterComponent reads on every
 * check: allow rules, excluded rules and compiled patterns. All lists start empty, and when all
 * three are empty the filter ignores no user agent.
 */
package org.cyvino.easysso.filter.useragentfilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class UserAgentData implements Serializable
{
    private static final long serialVersionUID = 4529568826231106789L;
    
    /**
     * Allow rules; once this list is non-empty, a user agent matching none of them is ignored.
     */
    private List<UserAgentFilterComponent.Rule> ruleObjects = new ArrayList<UserAgentFilterComponent.Rule>();
    private List<UserAgentFilterComponent.Rule> excludeRuleObjects = new ArrayList<UserAgentFilterComponent.Rule>();
    /**
     * Each pattern is matched against the whole User-Agent string; null entries are skipped.
     */
    private List<Pattern> regexs = new ArrayList<Pattern>();

    public List<UserAgentFilterComponent.Rule> getRuleObjects() {
        return ruleObjects;
    }

    public void setRuleObjects(List<UserAgentFilterComponent.Rule> ruleObjects) {
        this.ruleObjects = ruleObjects;
    }

    public List<UserAgentFilterComponent.Rule> getExcludeRuleObjects() {
        return excludeRuleObjects;
    }

    public void setExcludeRuleObjects(List<UserAgentFilterComponent.Rule> excludeRuleObjects) {
        this.excludeRuleObjects = excludeRuleObjects;
    }

    public List<Pattern> getRegexs() {
        return regexs;
    }

    public void setRegexs(List<Pattern> regexs) {
        this.regexs = regexs;
    }
}
