// Stand-in for the wiki server's current-user holder
// (com.atlassian.confluence.user.AuthenticatedUserThreadLocal): the user the current thread acts as;
// only the members this plug-in calls.
package com.atlassian.confluence.user;

public final class AuthenticatedUserThreadLocal {

    private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

    private AuthenticatedUserThreadLocal() {
    }

    // The user the current thread acts as, or null for none.
    public static ConfluenceUser get() {
        return USER.get();
    }

    // Makes the current thread act as the given user (null for none).
    public static void set(ConfluenceUser user) {
        USER.set(user);
    }
}
