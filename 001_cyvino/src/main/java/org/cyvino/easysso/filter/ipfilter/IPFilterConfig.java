/*
 * Carries the IP filter settings as raw text in both directions of the REST resource, serving as
 * the PUT body and the GET response. Field access binds the annotated private fields directly, and
 * every field starts as an empty string. As a result, a getter returns "" rather than null for any
 * value that was never set.
 */
package org.cyvino.easysso.filter.ipfilter;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IPFilterConfig {


    /**
     * Each list is held as one unparsed string; IPFilterTools turns it into entries only when it
     * is validated or loaded.
     */
    @XmlElement
    private String ipFilterRegexWhiteList = "";
    @XmlElement
    private String ipFilterRangeWhiteList = "";
    @XmlElement
    private String ipFilterRegexBlackList = "";
    @XmlElement
    private String ipFilterRangeBlackList = "";
    /**
     * Kept as text. The storage component strips everything but digits before saving, so "30 days"
     * is stored as "30".
     */
    @XmlElement
    private String ipCacheRefreshPeriod = "";

    public String getIpFilterRegexWhiteList() {
        return ipFilterRegexWhiteList;
    }

    public void setIpFilterRegexWhiteList(String ipFilterRegexWhiteList) {
        this.ipFilterRegexWhiteList = ipFilterRegexWhiteList;
    }

    public String getIpFilterRangeWhiteList() {
        return ipFilterRangeWhiteList;
    }

    public void setIpFilterRangeWhiteList(String ipFilterRangeWhiteList) {
        this.ipFilterRangeWhiteList = ipFilterRangeWhiteList;
    }

    public String getIpFilterRegexBlackList() {
        return ipFilterRegexBlackList;
    }

    public void setIpFilterRegexBlackList(String ipFilterRegexBlackList) {
        this.ipFilterRegexBlackList = ipFilterRegexBlackList;
    }

    public String getIpFilterRangeBlackList() {
        return ipFilterRangeBlackList;
    }

    public void setIpFilterRangeBlackList(String ipFilterRangeBlackList) {
        this.ipFilterRangeBlackList = ipFilterRangeBlackList;
    }

    public String getIpCacheRefreshPeriod() {
        return ipCacheRefreshPeriod;
    }

    public void setIpCacheRefreshPeriod(String ipCacheRefreshPeriod) {
        this.ipCacheRefreshPeriod = ipCacheRefreshPeriod;
    }
}
