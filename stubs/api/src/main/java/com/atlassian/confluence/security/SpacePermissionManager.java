// Stand-in for the wiki server's permission grant manager
// (com.atlassian.confluence.security.SpacePermissionManager): only the members this plug-in calls.
// The plug-in asks about global permissions only, so it passes null for the space each time.
package com.atlassian.confluence.security;

import com.atlassian.user.User;

import java.util.List;
import java.util.Map;

public interface SpacePermissionManager {

    // Names of the users granted the permission directly, each with a description as value.
    Map<String, String> getUsersForPermissionType(String permissionType, Object space);

    // Names of the groups granted the permission, each with a description as value.
    Map<String, String> getGroupsForPermissionType(String permissionType, Object space);

    // Every global grant of the permission.
    List<SpacePermission> getGlobalPermissions(String permissionType);

    // Whether the user holds the permission, directly or through a group.
    boolean hasPermission(String permissionType, Object space, User user);

    // Whether the group is granted the permission.
    boolean groupHasPermission(String permissionType, Object space, String group);
}
