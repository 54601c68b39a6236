/*
 * Sends command 0x010C with an empty body. Whatever comes back becomes an empty CommandResponse,
 * because decode ignores its input.
 */
package com.newland.me.cmd.confirm;

import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** IM81 confirmation (0x010C): request none; answer none (sent without waiting). */
public class IM81ConfirmCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x010C;

	public IM81ConfirmCommand() {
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
