// Stand-in for the wiki server's user API (com.atlassian.user.Group): only the members this plug-in
// calls.
package com.atlassian.user;

public interface Group {

    // The group name.
    String getName();
}
