/*
 * Sets the screen's flush type by sending a FlushType ordinal in one byte, and ignores the answer.
 */
package com.newland.me.command.lcd;

import com.newland.mtype.module.common.lcd.FlushType;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** Set flush type (0x0203): request 01=flush type; answer none. */
public class SetFlushTypeCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x0203;
	private final FlushType flushType;

	public SetFlushTypeCommand(FlushType flushType) {
		super(CODE);
		this.flushType = flushType;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		// A null type leaves the body empty. Otherwise the byte is the constant's position in
		// FlushType, so reordering that enum changes the request.
		if (flushType != null) {
			tlv.append(0x01, new byte[]{(byte) flushType.ordinal()});
		}
		return tlv.pack();
	}

	@Override
	public CommandResponse decode(byte[] data) {
		return new CommandResponse();
	}
}
