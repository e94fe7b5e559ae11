/*
 * Wraps failures from loading the Jespa library and sorts them into a Type that callers read with
 * getType. getMessage returns the class's own message field, not the superclass detail message, so
 * it stays empty unless a constructor sets it or the cause is recognised. Given only a cause, the
 * type is worked out from the cause's class name or from the end of its text.
 */
package org.cyvino.easysso.ntlm.jespa;

import java.util.Arrays;
import java.util.List;

public class InitializationException
		extends Exception {

	public static enum Type {
		NO_LICENCE, NO_ZIP, NO_ACCOUNT, NO_FILTER_CONFIG, OTHER
	}

	/**
	 * Known licence-key failure texts, matched case-insensitively against the end of the cause's
	 * text.
	 */
	private static final List<String> LICENCE_KEY_EXCEPTION_MESSAGES = Arrays.asList(
			"Activation key not compatible with version",
			"Ciphertext block too short",
			"Failed to decrypt jespa/license.key",
			"Failed to decrypt license key",
			"Failed to load jespa/license.key",
			"Failed to read jespa/license.key from JAR stream",
			"Failed to retrieve jespa/license.key resource",
			"Invalid license key file",
			"Invalid license.key size",
			"Invalid license.key",
			"The license has been revoked and is no longer valid");

	private Type type = Type.OTHER;

	private String message = "";

	public InitializationException(String s, Type type) {
		super(s);
		this.message = s;
		this.type = type;
	}

	/**
	 * super(cause) sets the detail message to cause.toString(), e.g. "java.io.IOException: Invalid
	 * license.key", which handleException then tests.
	 */
	public InitializationException(Throwable cause) {
		super(cause);
		this.type = handleException(cause);
	}

	public InitializationException(String s) {
		super(s);
		this.message = s;
		// Only this exact text marks a licence failure; any other text leaves the type OTHER.
		if (s != null && s.equals("Invalid license.key")) {
			type = Type.NO_LICENCE;
		}
	}

	public InitializationException(Throwable cause, Type type) {
		super(cause);
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	public String getMessage() {
		return this.message;
	}

	private Type handleException(Throwable e) {
		String exceptionClassName = e.getClass().getName();

		if ("java.lang.ClassNotFoundException".equals(exceptionClassName)) {
			message = "Cannot find the class jespa.License";
			return Type.NO_ZIP;
		} else if (isLicenseException(super.getMessage())) {
			message = "Invalid license.key";
			return Type.NO_LICENCE;
		} else {
			return Type.OTHER;
		}
	}

	private boolean isLicenseException(String innerExceptionMessage) {
		if (innerExceptionMessage == null) {
			return false;
		}

		// Converting strings to lower case for case insensitive comparison

		String currentExceptionMessage = innerExceptionMessage.toLowerCase();

		for (String licenseKeyExceptionMessage : LICENCE_KEY_EXCEPTION_MESSAGES) {
			String licenseKeyExceptionMessageLowerCase = licenseKeyExceptionMessage.toLowerCase();

			if (currentExceptionMessage.endsWith(licenseKeyExceptionMessageLowerCase)) {
				return true;
			}
		}

		return false;
	}
}
