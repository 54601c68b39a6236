/*
 * Sends command 0x0101 with an empty body and maps every answer to a plain CommandResponse without
 * looking at its bytes.
 */
package com.newland.me.cmd;

import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** Reset (0x0101): request none; answer none. */
public class ResetCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x0101;

	public ResetCommand() {
		super(CODE);
	}

	@Override
	public byte[] encode() {
		return new byte[0];
	}

	@Override
	public CommandResponse decode(byte[] data) {
		return new CommandResponse();
	}
}
