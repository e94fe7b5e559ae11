// Stand-in for the wiki server's access status (com.atlassian.confluence.security.access.AccessStatus),
// the answer of ConfluenceAccessManager.getUserAccessStatus: only the members this plug-in calls.
package com.atlassian.confluence.security.access;

public interface AccessStatus {

    // Whether the user may use the server at all.
    boolean canUseConfluence();
}
