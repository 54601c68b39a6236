/*
 * Sends arbitrary bytes under tag 0x01 and returns what the device put under tag 0x01 of its
 * answer. The caller compares the two itself.
 */
package com.newland.me.cmd.device;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** Echo (0x0103): request 01=data; answer 01=data. */
public class EchoCommand extends DeviceCommand<EchoCommand.Response> {
	public static final int CODE = 0x0103;
	private final byte[] data;

	public EchoCommand(byte[] data) {
		super(CODE);
		this.data = data;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		// A null payload leaves tag 0x01 out entirely rather than sending a zero-length value.
		if (data != null) {
			tlv.append(0x01, data);
		}
		return tlv.pack();
	}

	@Override
	public Response decode(byte[] data) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(data);
		// The returned bytes are exactly what the answer package holds for tag 0x01; nothing is
		// checked against the sent data.
		return new Response(tlv.getValue(0x01));
	}

	public static class Response extends CommandResponse {
		private final byte[] data;

		public Response(byte[] data) {
			this.data = data;
		}

		public byte[] getData() {
			return data;
		}
	}
}
