// Stand-in for the wiki server's user directory API
// (com.atlassian.crowd.directory.loader.DirectoryInstanceLoader): only the members this plug-in calls.
package com.atlassian.crowd.directory.loader;

import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryInstantiationException;

public interface DirectoryInstanceLoader {

    // A live connection to the configured directory.
    RemoteDirectory getDirectory(Directory directory) throws DirectoryInstantiationException;
}
