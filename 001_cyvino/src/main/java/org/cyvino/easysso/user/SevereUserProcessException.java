/*
 * A subtype of UserProcessException that passes its message and optional cause straight through.
 */
package org.cyvino.easysso.user;

public class SevereUserProcessException extends UserProcessException {

	public SevereUserProcessException(String message) {
		super(message);
	}

	public SevereUserProcessException(String message, Throwable cause) {
		super(message, cause);
	}
}
