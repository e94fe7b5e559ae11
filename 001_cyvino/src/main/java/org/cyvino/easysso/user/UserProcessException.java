/*
 * A checked exception for failures while processing a user, with a message and optional cause.
 */
package org.cyvino.easysso.user;

public class UserProcessException extends Exception {
	public UserProcessException(String message) {
		super(message);
	}

	public UserProcessException(String message, Throwable cause) {
		super(message, cause);
	}
}
