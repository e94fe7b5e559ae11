// Stand-in for the wiki server's SAL API (com.atlassian.sal.api.user.UserProfile): a user as SAL
// describes it; only the members this plug-in calls.
package com.atlassian.sal.api.user;

public interface UserProfile {

    UserKey getUserKey();

    String getUsername();
}
