/*
 * Checked exception that carries only a message and no cause.
 */
package org.cyvino.easysso.integration.config;

public class NodeException extends Exception {
    public NodeException(String message) {
        super(message);
    }
}
