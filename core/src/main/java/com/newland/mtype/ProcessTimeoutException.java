/*
 * A DeviceRTException fixed to code -2, letting callers recognise timeouts by getCode.
 */
package com.newland.mtype;

/**
 * No answer came from the device within the time allowed.
 */
public class ProcessTimeoutException extends DeviceRTException {
	public static final int CODE = -2;

	public ProcessTimeoutException(String msg) {
		super(CODE, msg);
	}
}
