/*
 * Holds the IP filter settings as they were loaded, which IPFilterStorageComponent keeps in a
 * cached reference. Each list exists twice: as raw text, and in parsed form, with compiled
 * Patterns for the regex lists and strings for the range lists. The refresh period is a count of
 * days, stored as text. The setters store the given references directly.
 */
package org.cyvino.easysso.filter.ipfilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class IPFilterData implements Serializable {
    private static final long serialVersionUID = 5059987768347419330L;

    /**
     * The parsed lists start empty. The storage component sets them only if all four lists parse,
     * so a parse failure leaves every parsed list empty rather than null.
     */
    private List<Pattern> regexParsedWhiteList = new ArrayList<Pattern>();
    private List<Pattern> regexParsedBlackList = new ArrayList<Pattern>();
    private List<String> rangeParsedWhiteList = new ArrayList<String>();
    private List<String> rangeParsedBlackList = new ArrayList<String>();

    /**
     * The raw strings stay null until they are set, and the storage component always fills them
     * from settings or defaults.
     */
    private String regexWhiteList;
    private String regexBlackList;
    private String rangeWhiteList;
    private String rangeBlackList;
    /**
     * Parsed with Integer.valueOf and multiplied by a day in milliseconds, so it must hold decimal
     * digits only.
     */
    private String ipCacheRefreshPeriod;

    public List<Pattern> getRegexParsedWhiteList() {
        return regexParsedWhiteList;
    }

    public void setRegexParsedWhiteList(List<Pattern> regexParsedWhiteList) {
        this.regexParsedWhiteList = regexParsedWhiteList;
    }

    public List<Pattern> getRegexParsedBlackList() {
        return regexParsedBlackList;
    }

    public void setRegexParsedBlackList(List<Pattern> regexParsedBlackList) {
        this.regexParsedBlackList = regexParsedBlackList;
    }

    public List<String> getRangeParsedWhiteList() {
        return rangeParsedWhiteList;
    }

    public void setRangeParsedWhiteList(List<String> rangeParsedWhiteList) {
        this.rangeParsedWhiteList = rangeParsedWhiteList;
    }

    public List<String> getRangeParsedBlackList() {
        return rangeParsedBlackList;
    }

    public void setRangeParsedBlackList(List<String> rangeParsedBlackList) {
        this.rangeParsedBlackList = rangeParsedBlackList;
    }

    public String getRegexWhiteList() {
        return regexWhiteList;
    }

    public void setRegexWhiteList(String regexWhiteList) {
        this.regexWhiteList = regexWhiteList;
    }

    public String getRegexBlackList() {
        return regexBlackList;
    }

    public void setRegexBlackList(String regexBlackList) {
        this.regexBlackList = regexBlackList;
    }

    public String getRangeWhiteList() {
        return rangeWhiteList;
    }

    public void setRangeWhiteList(String rangeWhiteList) {
        this.rangeWhiteList = rangeWhiteList;
    }

    public String getRangeBlackList() {
        return rangeBlackList;
    }

    public void setRangeBlackList(String rangeBlackList) {
        this.rangeBlackList = rangeBlackList;
    }

    public String getIpCacheRefreshPeriod() {
        return ipCacheRefreshPeriod;
    }

    public void setIpCacheRefreshPeriod(String ipCacheRefreshPeriod) {
        this.ipCacheRefreshPeriod = ipCacheRefreshPeriod;
    }
}
