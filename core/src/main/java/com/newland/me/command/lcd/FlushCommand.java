/*
 * Sends the flush-screen command with an empty body and always returns an empty response, in the
 * same shape as the clear-screen command.
 */
package com.newland.me.command.lcd;

import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** Flush screen (0x020A): request none; answer none. */
public class FlushCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x020A;

	public FlushCommand() {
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
