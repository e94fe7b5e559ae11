/*
 * Contract for the IP filter settings store: decides whether a request is ignored, returns the
 * current filter data, and accepts new configuration.
 */
package org.cyvino.easysso.filter.ipfilter.api;

import jakarta.servlet.http.HttpServletRequest;

import org.cyvino.easysso.filter.ipfilter.IPFilterConfig;
import org.cyvino.easysso.filter.ipfilter.IPFilterData;

public interface IPFilterStorage {
    boolean isRequestToIgnore(HttpServletRequest request);

    IPFilterData getIpFilterData();

    void setIpFilterData(IPFilterConfig ipFilterData);
}
