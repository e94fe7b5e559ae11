// Stand-in for the wiki server's login filter library
// (com.atlassian.seraph.elevatedsecurity.ElevatedSecurityGuard): watches failed login attempts; only
// the members this plug-in calls.
package com.atlassian.seraph.elevatedsecurity;

import jakarta.servlet.http.HttpServletRequest;

public interface ElevatedSecurityGuard {

    // Told that the named user has logged in.
    void onSuccessfulLoginAttempt(HttpServletRequest request, String userName);
}
