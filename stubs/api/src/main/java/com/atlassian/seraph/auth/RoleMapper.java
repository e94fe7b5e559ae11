// Stand-in for the wiki server's login filter library (com.atlassian.seraph.auth.RoleMapper): only
// the members this plug-in calls.
package com.atlassian.seraph.auth;

import jakarta.servlet.http.HttpServletRequest;

import java.security.Principal;

public interface RoleMapper {

    // Whether the user may log in with this request.
    boolean canLogin(Principal user, HttpServletRequest request);
}
