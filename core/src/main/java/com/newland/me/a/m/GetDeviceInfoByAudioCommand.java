/*
 * Variant of the device info request that carries data in tag 01 and reuses
 * GetDeviceInfoCommand.Response to parse the answer. Both commands therefore give the same
 * DeviceInfo view.
 */
package com.newland.me.a.m;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.DeviceCommand;

/** Get device info over audio (0x0C05): request 01=data; answer as get device info (0x0C04). */
public class GetDeviceInfoByAudioCommand extends DeviceCommand<GetDeviceInfoByAudioCommand.Response> {
	public static final int CODE = 0x0C05;
	private final byte[] data;

	public GetDeviceInfoByAudioCommand(byte[] data) {
		super(CODE);
		this.data = data;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		if (data != null) {
			// A null data argument sends an empty TLV package.
			tlv.append(0x01, data);
		}
		return tlv.pack();
	}

	@Override
	public Response decode(byte[] data) {
		// The whole answer is passed on; parsing happens in the inherited Response constructor.
		return new Response(data);
	}

	public static class Response extends GetDeviceInfoCommand.Response {
		public Response(byte[] data) {
			super(data);
		}
	}
}
