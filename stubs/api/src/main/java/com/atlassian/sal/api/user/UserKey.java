// Stand-in for the wiki server's SAL API (com.atlassian.sal.api.user.UserKey): the stable key of a
// user, a wrapped string compared by value; only the members this plug-in calls.
package com.atlassian.sal.api.user;

import java.util.Objects;

public final class UserKey {

    private final String userKey;

    public UserKey(String userKey) {
        this.userKey = Objects.requireNonNull(userKey, "userKey");
    }

    public String getStringValue() {
        return userKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserKey && userKey.equals(((UserKey) o).userKey);
    }

    @Override
    public int hashCode() {
        return userKey.hashCode();
    }
}
