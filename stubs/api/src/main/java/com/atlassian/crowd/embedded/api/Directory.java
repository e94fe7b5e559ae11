// Stand-in for the wiki server's user directory API (com.atlassian.crowd.embedded.api.Directory): the
// configuration of one user directory; only the members this plug-in calls.
package com.atlassian.crowd.embedded.api;

import java.util.Set;

public interface Directory {

    Long getId();

    String getName();

    String getDescription();

    DirectoryType getType();

    // Whether the directory is enabled.
    boolean isActive();

    // The changes the directory allows.
    Set<OperationType> getAllowedOperations();
}
