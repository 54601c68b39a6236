/*
 * Tells the device to connect the external PIN pad, sending the stop bit type, working key and
 * management type as tags 01 to 03. The answer carries nothing read here, so decode returns an
 * empty response.
 */
package com.newland.me.command.pin;

import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.StopBitType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** Connect the external PIN pad (0x0817): request 01=stopBitType 02=workingKey 03=pinManageType; answer none. */
public class CmdExternalConnection extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x0817;
	private final StopBitType stopBitType;
	private final WorkingKey workingKey;
	private final PinManageType pinManageType;

	public CmdExternalConnection(StopBitType stopBitType, WorkingKey workingKey, PinManageType pinManageType) {
		super(CODE);
		this.stopBitType = stopBitType;
		this.workingKey = workingKey;
		this.pinManageType = pinManageType;
	}

	@Override
	public byte[] encode() {
		TLVPackage p = ISOUtils.newTlvPackage();
		TlvFields.putEnum(p, 0x01, stopBitType);
		TlvFields.putKey(p, 0x02, workingKey);
		// The order of these calls sets the order of the tags in the packed request.
		TlvFields.putEnum(p, 0x03, pinManageType);
		return p.pack();
	}

	@Override
	public CommandResponse decode(byte[] data) {
		// The data argument is never read.
		return new CommandResponse();
	}
}
