// Stand-in for the wiki server's user directory API
// (com.atlassian.crowd.embedded.api.CrowdDirectoryService): only the members this plug-in calls.
package com.atlassian.crowd.embedded.api;

import java.util.List;

public interface CrowdDirectoryService {

    // Every configured directory, in order.
    List<Directory> findAllDirectories();
}
