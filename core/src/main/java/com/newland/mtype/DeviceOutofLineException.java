/*
 * A DeviceRTException fixed to code -3, so getCode identifies it.
 */
package com.newland.mtype;

/**
 * The device cannot be reached.
 */
public class DeviceOutofLineException extends DeviceRTException {
	public static final int CODE = -3;

	public DeviceOutofLineException(String msg) {
		super(CODE, msg);
	}
}
