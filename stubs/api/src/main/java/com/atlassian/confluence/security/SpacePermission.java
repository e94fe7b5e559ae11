// Stand-in for the wiki server's permission grant (com.atlassian.confluence.security.SpacePermission):
// a grant to either one user or one group; only the members this plug-in calls.
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.ConfluenceUser;

public interface SpacePermission {

    // True when the grant is to a single user.
    boolean isUserPermission();

    // The user of a user grant (may be null).
    ConfluenceUser getUserSubject();

    // True when the grant is to a group.
    boolean isGroupPermission();

    // The group name of a group grant.
    String getGroup();
}
