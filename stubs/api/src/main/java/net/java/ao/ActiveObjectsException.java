// Stand-in for the wiki server's ActiveObjects API (net.java.ao.ActiveObjectsException): only the members this plug-in calls.
package net.java.ao;

/**
 * Thrown by the entity store when an operation fails, e.g. an insert with a duplicate key.
 */
public class ActiveObjectsException extends RuntimeException {

    public ActiveObjectsException(String message) {
        super(message);
    }

    public ActiveObjectsException(String message, Throwable cause) {
        super(message, cause);
    }
}
