// Stand-in for the wiki server's user class (com.atlassian.confluence.user.ConfluenceUserImpl): a
// ConfluenceUser whose name, full name and email come from a backing user; only the members this
// plug-in calls.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;

public class ConfluenceUserImpl implements ConfluenceUser {

    private final UserKey key;
    private final String name;
    private final String fullName;
    private final String email;
    private User backingUser;

    // A user with the given details; its key is the lower-cased name.
    public ConfluenceUserImpl(String name, String fullName, String email) {
        this.key = new UserKey(name.toLowerCase());
        this.name = name;
        this.fullName = fullName;
        this.email = email;
    }

    // Replaces the user whose details this user shows; the key stays.
    public void setBackingUser(User backingUser) {
        this.backingUser = backingUser;
    }

    @Override
    public UserKey getKey() {
        return key;
    }

    @Override
    public String getName() {
        return backingUser == null ? name : backingUser.getName();
    }

    @Override
    public String getFullName() {
        return backingUser == null ? fullName : backingUser.getFullName();
    }

    @Override
    public String getEmail() {
        return backingUser == null ? email : backingUser.getEmail();
    }

    @Override
    public String toString() {
        return getName();
    }
}
