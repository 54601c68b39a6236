/*
 * Runs anticollision with an empty request and decodes the serial number of the card found through
 * DataResponse, from tag 01.
 */
package com.newland.me.command.nccard;

import com.newland.mtypex.command.DeviceCommand;

/**
 * Anticollision (0x0E0C): request none; answer 01=serial number of the card found.
 */
public class PreventConflictCommand extends DeviceCommand<DataResponse> {
	public static final int CODE = 0x0E0C;

	public PreventConflictCommand() {
		super(CODE);
	}

	@Override
	public byte[] encode() {
		// No TLV container is built, so the request body is zero bytes.
		return new byte[0];
	}

	@Override
	public DataResponse decode(byte[] data) {
		return DataResponse.decode(data);
	}
}
