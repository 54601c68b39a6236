/*
 * Sends the clear-screen command with an empty body and always returns an empty response.
 */
package com.newland.me.command.lcd;

import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** Clear screen (0x0201): request none; answer none. */
public class ClearScreenCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x0201;

	public ClearScreenCommand() {
		super(CODE);
	}

	@Override
	public byte[] encode() {
		// A command without fields sends an empty array as its body, not null.
		return new byte[0];
	}

	@Override
	public CommandResponse decode(byte[] data) {
		return new CommandResponse();
	}
}
