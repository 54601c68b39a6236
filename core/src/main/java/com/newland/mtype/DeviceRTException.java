/*
 * Unchecked exception carrying an integer error code; subclasses such as ProcessTimeoutException
 * (-2) and DeviceOutofLineException (-3) fix the code through the first constructor.
 */
package com.newland.mtype;

/**
 * A failure reported by the device or met while talking to it, with its error code.
 */
public class DeviceRTException extends RuntimeException {
	private final int code;

	public DeviceRTException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public DeviceRTException(int code, String msg, Throwable cause) {
		super(msg, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
