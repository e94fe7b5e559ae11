// Stand-in for the wiki server's SAL API (com.atlassian.sal.api.xsrf.XsrfTokenAccessor): only the
// members this plug-in calls.
package com.atlassian.sal.api.xsrf;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public interface XsrfTokenAccessor {

    // The XSRF token of the request's session; when there is none and create is true, a new one is
    // issued (and given to the browser through the response).
    String getXsrfToken(HttpServletRequest request, HttpServletResponse response, boolean create);
}
