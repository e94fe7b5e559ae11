// Stand-in for the wiki server's user API (com.atlassian.user.User): only the members this plug-in
// calls.
package com.atlassian.user;

public interface User {

    // The user name (the login name).
    String getName();

    // The display name.
    String getFullName();

    // The email address.
    String getEmail();
}
