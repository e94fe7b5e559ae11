// Stand-in for the wiki server's user directory API
// (com.atlassian.crowd.directory.DelegatedAuthenticationDirectory): a directory that keeps local
// copies of users of an LDAP server; only the members this plug-in calls.
package com.atlassian.crowd.directory;

import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;

public interface DelegatedAuthenticationDirectory extends RemoteDirectory {

    // Copies the named user from the LDAP server into this directory, or updates the copy.
    User addOrUpdateLdapUser(String name) throws UserNotFoundException, OperationFailedException;

    // The directory attribute with the given name, or null when it is not set.
    String getValue(String name);
}
