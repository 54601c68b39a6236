/*
 * Writes device parameters that the caller has already packed as a TLV list. The bytes are nested
 * unchanged under tag 0x01, mirroring what GetDeviceParamsCommand unpacks.
 */
package com.newland.me.cmd.device;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** Set device params (0x0108): request 01=the params as a packed TLV list; answer none. */
public class SetDeviceParamsCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x0108;
	private final byte[] params;

	public SetDeviceParamsCommand(byte[] params) {
		super(CODE);
		this.params = params;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		if (params != null) {
			// No validation happens here; the bytes go out exactly as given.
			tlv.append(0x01, params);
		}
		return tlv.pack();
	}

	@Override
	public CommandResponse decode(byte[] data) {
		return new CommandResponse();
	}
}
