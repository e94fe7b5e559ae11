// Stand-in for the wiki server's user directory API (com.atlassian.crowd.exception.DirectoryInstantiationException):
// checked; thrown when a directory could not be connected. It is an OperationFailedException,
// since LdapUserValidatorImpl lets it reach only a catch of that type inside a TransactionCallback.
package com.atlassian.crowd.exception;

public class DirectoryInstantiationException extends OperationFailedException {

    public DirectoryInstantiationException(String message) {
        super(message);
    }
}
