// Stand-in for the wiki server's login filter library (com.atlassian.seraph.auth.LoginReason): the
// outcome of a login attempt; only the members this plug-in uses.
package com.atlassian.seraph.auth;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public enum LoginReason {
    // The user has been logged in.
    OK;

    // The request attribute that holds the reason.
    private static final String REQUEST_ATTR_NAME = LoginReason.class.getName();

    // The response header that names the reason.
    private static final String X_SERAPH_LOGIN_REASON = "X-Seraph-LoginReason";

    // Records this reason on the request (as an attribute) and on the response (as a header).
    public void stampRequestResponse(HttpServletRequest request, HttpServletResponse response) {
        request.setAttribute(REQUEST_ATTR_NAME, this);
        response.setHeader(X_SERAPH_LOGIN_REASON, name());
    }
}
