// Stand-in for the wiki server's user (com.atlassian.confluence.user.ConfluenceUser): a user of the
// com.atlassian.user API with a stable key; only the members this plug-in calls.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;

public interface ConfluenceUser extends User {

    // The user's stable key, which does not change when the name does.
    UserKey getKey();
}
