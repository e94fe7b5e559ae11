// Stand-in for the wiki server's user directory API (com.atlassian.crowd.exception.OperationFailedException):
// checked; thrown when a directory operation failed.
package com.atlassian.crowd.exception;

public class OperationFailedException extends Exception {

    public OperationFailedException(String message) {
        super(message);
    }
}
