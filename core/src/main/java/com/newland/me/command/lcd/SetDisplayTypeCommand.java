/*
 * Sets how text is displayed by sending a DispType ordinal in one byte, and ignores the answer.
 */
package com.newland.me.command.lcd;

import com.newland.mtype.module.common.lcd.DispType;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** Set display type (0x0202): request 01=display type; answer none. */
public class SetDisplayTypeCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x0202;
	private final DispType dispType;

	public SetDisplayTypeCommand(DispType dispType) {
		super(CODE);
		this.dispType = dispType;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		// A null type leaves the body empty. A non-null type ties the wire value to the order of
		// DispType's constants.
		if (dispType != null) {
			tlv.append(0x01, new byte[]{(byte) dispType.ordinal()});
		}
		return tlv.pack();
	}

	@Override
	public CommandResponse decode(byte[] data) {
		return new CommandResponse();
	}
}
