// Stand-in for the wiki server's session principal
// (com.atlassian.confluence.security.seraph.ConfluenceUserPrincipal): the principal the server keeps
// in the HTTP session for a logged-in user; only the members this plug-in calls.
package com.atlassian.confluence.security.seraph;

import java.io.Serializable;
import java.security.Principal;

public class ConfluenceUserPrincipal implements Principal, Serializable {

    private final String name;

    private ConfluenceUserPrincipal(String name) {
        this.name = name;
    }

    // A session principal for the given principal's user name.
    public static ConfluenceUserPrincipal of(Principal principal) {
        return new ConfluenceUserPrincipal(principal.getName());
    }

    @Override
    public String getName() {
        return name;
    }
}
