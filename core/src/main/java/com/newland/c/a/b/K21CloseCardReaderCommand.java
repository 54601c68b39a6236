/*
 * Command with an empty request body; decode ignores the answer bytes and returns a plain
 * CommandResponse, so success is just the answer arriving.
 */
package com.newland.c.a.b;

import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** Close card reader (0x0B01): request none; answer none. */
public class K21CloseCardReaderCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x0B01;

	public K21CloseCardReaderCommand() {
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
