// Stand-in for the wiki server's user directory API (com.atlassian.crowd.model.application.Application):
// only the members this plug-in calls.
package com.atlassian.crowd.model.application;

import java.util.List;

public interface Application {

    // The application's directories, in lookup order.
    List<DirectoryMapping> getDirectoryMappings();
}
