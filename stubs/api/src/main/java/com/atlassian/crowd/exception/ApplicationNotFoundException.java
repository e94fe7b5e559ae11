// Stand-in for the wiki server's user directory API (com.atlassian.crowd.exception.ApplicationNotFoundException):
// checked; thrown when no application has the requested name.
package com.atlassian.crowd.exception;

public class ApplicationNotFoundException extends Exception {

    public ApplicationNotFoundException(String message) {
        super(message);
    }
}
