// Stand-in for the wiki server's login filter library (com.atlassian.seraph.util.SecurityUtils): only
// the members this plug-in calls.
package com.atlassian.seraph.util;

import jakarta.servlet.ServletRequest;

public final class SecurityUtils {

    // The request attribute that tells the host's security filter to leave the request alone.
    private static final String ALREADY_FILTERED = "os_securityfilter_already_filtered";

    private SecurityUtils() {
    }

    // Marks the request so that the host's security filter skips it.
    public static void disableSeraphFiltering(ServletRequest request) {
        request.setAttribute(ALREADY_FILTERED, Boolean.TRUE);
    }
}
