// Stand-in for the wiki server's user API (com.atlassian.user.EntityException): the checked failure
// of a user or group store operation.
package com.atlassian.user;

public class EntityException extends Exception {

    public EntityException(String message) {
        super(message);
    }
}
