// Stand-in for the wiki server's user directory API (com.atlassian.crowd.exception.UserNotFoundException):
// checked; thrown when the directory holds no user of the requested name.
package com.atlassian.crowd.exception;

public class UserNotFoundException extends Exception {

    public UserNotFoundException(String message) {
        super(message);
    }
}
