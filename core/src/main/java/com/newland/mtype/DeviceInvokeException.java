/*
 * Unchecked exception for device calls with an unexpected result.
 */
package com.newland.mtype;

/**
 * A device call that did not give the expected result; the code, when given, is the device's.
 */
public class DeviceInvokeException extends RuntimeException {
	private final String code;

	public DeviceInvokeException(String msg) {
		super(msg);
		this.code = null;
	}

	public DeviceInvokeException(String code, String msg) {
		// Appends the code to the message, so code "05" with message "bad answer" gives "bad
		// answer (05)".
		super(msg + " (" + code + ")");
		this.code = code;
	}

	public DeviceInvokeException(String msg, Throwable cause) {
		super(msg, cause);
		this.code = null;
	}

	public String getCode() {
		return code;
	}
}
