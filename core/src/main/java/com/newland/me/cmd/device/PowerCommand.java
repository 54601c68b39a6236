/*
 * Puts the device to sleep or shuts it down by sending a one-byte mode under tag 0x01. The mode
 * constants stay private behind the sleep and shutdown factories, so no other value can be
 * encoded.
 */
package com.newland.me.cmd.device;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** Power (0x010A): request 01=mode (0 sleep, 1 shutdown); answer none. */
public class PowerCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x010A;
	private static final byte SLEEP = 0;
	private static final byte SHUTDOWN = 1;
	private final byte mode;

	private PowerCommand(byte mode) {
		super(CODE);
		this.mode = mode;
	}

	public static PowerCommand sleep() {
		return new PowerCommand(SLEEP);
	}

	public static PowerCommand shutdown() {
		return new PowerCommand(SHUTDOWN);
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		// The mode byte is always present, because both factories set it.
		tlv.append(0x01, new byte[]{mode});
		return tlv.pack();
	}

	@Override
	public CommandResponse decode(byte[] data) {
		return new CommandResponse();
	}
}
