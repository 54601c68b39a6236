/*
 * Sends a text to show together with a display time in seconds and ignores the answer.
 */
package com.newland.me.command.lcd;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

import java.nio.charset.StandardCharsets;

/** Draw text for a time (0x0210): request 01=text, 02=seconds (4 bytes); answer none. */
public class DrawWithinTimeCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x0210;
	private final String text;
	private final int seconds;

	public DrawWithinTimeCommand(String text, int seconds) {
		super(CODE);
		this.text = text;
		this.seconds = seconds;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		if (text != null) {
			// The text is UTF-8 and is left out when null; the seconds field is sent in every
			// case.
			tlv.append(0x01, text.getBytes(StandardCharsets.UTF_8));
		}
		// The unit is seconds, not milliseconds: 3 means three seconds, unlike the millisecond
		// timeouts of the keyboard commands.
		tlv.append(0x02, ISOUtils.intToBytes(seconds, true));
		return tlv.pack();
	}

	@Override
	public CommandResponse decode(byte[] data) {
		return new CommandResponse();
	}
}
