/*
 * Sends an empty request and returns the random bytes from tag 01 of the answer, or null when the
 * tag is missing. The length is whatever the device sends.
 */
package com.newland.me.a.m;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** Get security random (0x0C07): request none; answer 01=random bytes. */
public class GetSecurityRandomCommand extends DeviceCommand<GetSecurityRandomCommand.Response> {
	public static final int CODE = 0x0C07;

	public GetSecurityRandomCommand() {
		super(CODE);
	}

	@Override
	public byte[] encode() {
		return new byte[0];
	}

	@Override
	public Response decode(byte[] data) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(data);
		// No length check is made, so the caller sees the bytes exactly as the tag holds them.
		return new Response(tlv.getValue(0x01));
	}

	public static class Response extends CommandResponse {
		private final byte[] random;

		public Response(byte[] random) {
			this.random = random;
		}

		public byte[] getRandom() {
			return random;
		}
	}
}
