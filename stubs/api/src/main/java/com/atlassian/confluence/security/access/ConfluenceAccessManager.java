// Stand-in for the wiki server's access manager
// (com.atlassian.confluence.security.access.ConfluenceAccessManager): only the members this plug-in
// calls.
package com.atlassian.confluence.security.access;

import com.atlassian.user.User;

public interface ConfluenceAccessManager {

    // What the user may do on the server.
    AccessStatus getUserAccessStatus(User user);
}
