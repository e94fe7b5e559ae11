/*
 * A checked exception for failures while creating a user, built from a message, a cause, or both.
 */
package org.cyvino.easysso.user;

public class UserCreateException extends Exception {
	public UserCreateException(String message) {
		super(message);
	}

	public UserCreateException(Throwable cause) {
		super(cause);
	}

	public UserCreateException(String message, Throwable cause) {
		super(message, cause);
	}
}
