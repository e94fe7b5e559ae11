// Stand-in for the wiki server's exception
// (com.atlassian.confluence.user.UserManagementOperationFailedException): thrown when a user or group
// change fails in the directory.
package com.atlassian.confluence.user;

public class UserManagementOperationFailedException extends RuntimeException {

    public UserManagementOperationFailedException(String message) {
        super(message);
    }
}
