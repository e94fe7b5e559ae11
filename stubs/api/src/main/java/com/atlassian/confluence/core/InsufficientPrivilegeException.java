// Stand-in for the wiki server's exception (com.atlassian.confluence.core.InsufficientPrivilegeException):
// thrown when the current user may not do a user or group change.
package com.atlassian.confluence.core;

public class InsufficientPrivilegeException extends RuntimeException {

    public InsufficientPrivilegeException(String message) {
        super(message);
    }
}
