/*
 * Sends command 0x0703 with an empty body and returns a bare CommandResponse without reading the
 * answer.
 */
package com.newland.me.command.cardreader;

import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** Close card reader (0x0703): request none; answer none. */
public class CloseCardReaderCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x0703;

	public CloseCardReaderCommand() {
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
