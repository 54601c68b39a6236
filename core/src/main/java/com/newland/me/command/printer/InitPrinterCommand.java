/*
 * Sends the printer initialisation with an empty body and returns a bare CommandResponse, whatever
 * bytes the device answers with.
 */
package com.newland.me.command.printer;

import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/**
 * Initialise printer (0x0F01): request none; answer none.
 */
public class InitPrinterCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x0F01;

	public InitPrinterCommand() {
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
