// Stand-in for the wiki server's user directory API (com.atlassian.crowd.embedded.api.User): a user
// is a Principal named by its user name; only the members this plug-in calls.
package com.atlassian.crowd.embedded.api;

import java.security.Principal;

public interface User extends Principal {

    // Whether the user may log in.
    boolean isActive();
}
