/*
 * Turns the key sound on or off with a one-byte flag under tag 0x01. The constructor is private,
 * so instances come only from turnOn and turnOff.
 */
package com.newland.me.cmd.device;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** Key sound (0x0109): request 01=on (1) or off (0); answer none. */
public class KeySoundCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x0109;
	private final boolean on;

	private KeySoundCommand(boolean on) {
		super(CODE);
		this.on = on;
	}

	public static KeySoundCommand turnOn() {
		return new KeySoundCommand(true);
	}

	public static KeySoundCommand turnOff() {
		return new KeySoundCommand(false);
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		// Always sent, even when off: 0 means off and 1 means on.
		tlv.append(0x01, new byte[]{(byte) (on ? 1 : 0)});
		return tlv.pack();
	}

	@Override
	public CommandResponse decode(byte[] data) {
		return new CommandResponse();
	}
}
