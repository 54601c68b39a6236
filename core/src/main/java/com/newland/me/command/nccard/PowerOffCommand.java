/*
 * Sends a one-byte slot number in tag 01 to power the contactless field off. Nothing in the answer
 * is read.
 */
package com.newland.me.command.nccard;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/**
 * Contactless power off (0x0E02): request 01=slot (one byte); answer none.
 */
public class PowerOffCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x0E02;

	private final int slot;

	public PowerOffCommand(int slot) {
		super(CODE);
		this.slot = slot;
	}

	@Override
	public byte[] encode() {
		TLVPackage pack = ISOUtils.newTlvPackage();
		// The cast keeps only the low byte, so slot 257 is sent as 1.
		pack.append(0x01, new byte[] { (byte) slot });
		return pack.pack();
	}

	@Override
	public CommandResponse decode(byte[] data) {
		return new CommandResponse();
	}
}
