/*
 * Sends one block of text to the printer as UTF-8 and returns an empty response once the device
 * answers.
 */
package com.newland.me.command.printer;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

import java.nio.charset.StandardCharsets;

/**
 * Print text (0x0F02): request 01=text (UTF-8); answer none, sent once the text is printed.
 */
public class PrintCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x0F02;

	private final String text;

	public PrintCommand(String text) {
		super(CODE);
		this.text = text;
	}

	@Override
	public byte[] encode() {
		TLVPackage pack = ISOUtils.newTlvPackage();
		// A null text leaves tag 01 out entirely rather than sending an empty value.
		if (text != null) {
			pack.append(0x01, text.getBytes(StandardCharsets.UTF_8));
		}
		return pack.pack();
	}

	@Override
	public CommandResponse decode(byte[] data) {
		return new CommandResponse();
	}
}
