// Stand-in for the wiki server's user directory API
// (com.atlassian.crowd.model.application.DirectoryMapping): links an application to one directory;
// only the members this plug-in calls.
package com.atlassian.crowd.model.application;

import com.atlassian.crowd.embedded.api.Directory;

public interface DirectoryMapping {

    Directory getDirectory();
}
