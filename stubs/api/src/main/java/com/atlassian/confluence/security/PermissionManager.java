// Stand-in for the wiki server's permission manager
// (com.atlassian.confluence.security.PermissionManager): only the members this plug-in calls.
package com.atlassian.confluence.security;

import com.atlassian.user.User;

public interface PermissionManager {

    // Whether the user (null for an anonymous visitor) has the permission on the target.
    boolean hasPermission(User user, Permission permission, Object target);
}
