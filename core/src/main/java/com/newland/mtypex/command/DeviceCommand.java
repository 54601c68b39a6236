/*
 * Base of every device command: it keeps the two-byte code, and subclasses encode the request and
 * decode the success data; interim notifications are rejected unless a subclass overrides
 * decodeNotification.
 */
package com.newland.mtypex.command;

import com.newland.mtype.DeviceInvokeException;

/**
 * One device command: a two-byte code, the encoded request data and the decoding of the data of
 * a successful answer. Fields are packed as TLV (see {@link com.newland.mtype.tlv.TLVPackage}).
 */
public abstract class DeviceCommand<R extends CommandResponse> {
	private final int code;

	protected DeviceCommand(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/** Request data sent after the command code. */
	public abstract byte[] encode();

	/** Decodes the data of an answer whose code is "00". */
	public abstract R decode(byte[] data) throws Exception;

	/** Decodes an interim notification that the device sends before its final answer. */
	public CommandResponse decodeNotification(byte[] data) throws Exception {
		// Default for commands that expect no interim frames; the message shows the code in hex,
		// so 0x0103 appears as 103.
		throw new DeviceInvokeException("unexpected notification for command " + Integer.toHexString(code));
	}
}
