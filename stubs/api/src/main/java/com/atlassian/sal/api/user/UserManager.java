// Stand-in for the wiki server's SAL API (com.atlassian.sal.api.user.UserManager): only the members
// this plug-in calls.
package com.atlassian.sal.api.user;

import jakarta.servlet.http.HttpServletRequest;

public interface UserManager {

    // The user logged in for the request, or null when nobody is.
    UserProfile getRemoteUser(HttpServletRequest request);

    boolean isAdmin(UserKey userKey);

    boolean isSystemAdmin(UserKey userKey);
}
