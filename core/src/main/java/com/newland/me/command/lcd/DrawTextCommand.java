/*
 * Sends a text to draw, as UTF-8 bytes, and ignores the answer.
 */
package com.newland.me.command.lcd;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

import java.nio.charset.StandardCharsets;

/** Draw text (0x020D): request 01=text; answer none. */
public class DrawTextCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x020D;
	private final String text;

	public DrawTextCommand(String text) {
		super(CODE);
		this.text = text;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		// A null text sends a body with no tag, while an empty string still appends tag 01 with an
		// empty value.
		if (text != null) {
			tlv.append(0x01, text.getBytes(StandardCharsets.UTF_8));
		}
		return tlv.pack();
	}

	@Override
	public CommandResponse decode(byte[] data) {
		return new CommandResponse();
	}
}
