/*
 * Contract for cookie-value filtering and for deciding whether a REST request is left out of
 * filtering.
 */
package org.cyvino.easysso.advancedfilter.api;

import jakarta.servlet.http.HttpServletRequest;

public interface AdvancedFilterComponent {
    boolean isCookieFilteringEnabled();

    boolean filterCookieValue(String cookieValue);

    boolean isIgnoreRestRequest(HttpServletRequest request);

    String getCookieValue();
}
