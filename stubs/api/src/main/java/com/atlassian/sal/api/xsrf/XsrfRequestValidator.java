// Stand-in for the wiki server's SAL API (com.atlassian.sal.api.xsrf.XsrfRequestValidator): only the
// members this plug-in calls.
package com.atlassian.sal.api.xsrf;

import jakarta.servlet.http.HttpServletRequest;

public interface XsrfRequestValidator {

    // True when the request carries a valid XSRF token (or the header that exempts it).
    boolean validateRequestPassesXsrfChecks(HttpServletRequest request);
}
