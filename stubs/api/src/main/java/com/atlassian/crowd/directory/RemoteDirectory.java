// Stand-in for the wiki server's user directory API (com.atlassian.crowd.directory.RemoteDirectory):
// a live connection to one user directory; only the members this plug-in calls.
package com.atlassian.crowd.directory;

import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;

public interface RemoteDirectory {

    // The user with the given name in this directory.
    User findUserByName(String name) throws UserNotFoundException, OperationFailedException;
}
