// Stand-in for the wiki server's user API (com.atlassian.user.UserManager): only the members this
// plug-in calls.
package com.atlassian.user;

public interface UserManager {

    // Stores the user's changed details.
    void saveUser(User user) throws EntityException;
}
