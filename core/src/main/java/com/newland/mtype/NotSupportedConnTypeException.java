/*
 * Unchecked exception that keeps the rejected DeviceConnType, so a caller can read which type had
 * no connector.
 */
package com.newland.mtype;

import com.newland.mtype.conn.DeviceConnType;

/**
 * No connector handles the given connection type.
 */
public class NotSupportedConnTypeException extends RuntimeException {
	private final DeviceConnType connType;

	public NotSupportedConnTypeException(DeviceConnType connType, String msg) {
		super(msg);
		this.connType = connType;
	}

	public DeviceConnType getConnType() {
		return connType;
	}
}
