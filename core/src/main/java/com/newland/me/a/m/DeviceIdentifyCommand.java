/*
 * Sends the certified model and authentication data as a TLV request and returns the device's
 * identify data from tag 01. Null arguments drop their tags, and a missing tag 01 in the answer
 * gives null data.
 */
package com.newland.me.a.m;

import com.newland.mtype.module.common.security.CertifiedModel;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** Device identify (0x0C02): request 01=certified model (ordinal), 02=auth data; answer 01=identify data. */
public class DeviceIdentifyCommand extends DeviceCommand<DeviceIdentifyCommand.Response> {
	public static final int CODE = 0x0C02;
	private final CertifiedModel model;
	private final byte[] authData;

	public DeviceIdentifyCommand(CertifiedModel model, byte[] authData) {
		super(CODE);
		this.model = model;
		this.authData = authData;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		if (model != null) {
			// The model goes out as its ordinal byte, so the CertifiedModel constant order must
			// match the device.
			tlv.append(0x01, new byte[] { (byte) model.ordinal() });
		}
		if (authData != null) {
			tlv.append(0x02, authData);
		}
		return tlv.pack();
	}

	@Override
	public Response decode(byte[] data) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(data);
		return new Response(tlv.getValue(0x01));
	}

	public static class Response extends CommandResponse {
		private final byte[] data;

		public Response(byte[] data) {
			this.data = data;
		}

		public byte[] getIdentifyData() {
			return data;
		}
	}
}
