// Stand-in for the wiki server's user API (com.atlassian.user.security.password.Credential): the
// password given to a new user; only the members this plug-in uses.
package com.atlassian.user.security.password;

public final class Credential {

    // No password: the user cannot log in with a password.
    public static final Credential NONE = new Credential();

    private Credential() {
    }
}
