/*
 * Switches the screen's background light on or off with a one-byte flag and ignores the answer.
 */
package com.newland.me.command.lcd;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** Background light (0x020B): request 01=on (1) or off (0); answer none. */
public class BackgroundLightCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x020B;
	private final boolean on;

	public BackgroundLightCommand(boolean on) {
		super(CODE);
		this.on = on;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		// The flag is 1 for on and 0 for off; no other value is ever sent.
		tlv.append(0x01, new byte[]{(byte) (on ? 1 : 0)});
		return tlv.pack();
	}

	@Override
	public CommandResponse decode(byte[] data) {
		return new CommandResponse();
	}
}
