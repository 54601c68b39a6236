/*
 * Checks the link with an empty request and reduces the answer to one status int. Zero means
 * success.
 */
package com.newland.me.cmd.link;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** Link check (0x0102): request none; answer 01=status byte (0 = link and device fine). */
public class LinkCheckCommand extends DeviceCommand<LinkCheckCommand.Response> {
	public static final int CODE = 0x0102;

	public LinkCheckCommand() {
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
		byte[] status = tlv.getValue(0x01);
		// -1 marks a missing or empty status tag. Real bytes are masked to 0..255, so a device
		// byte 0xFF becomes 255 and never collides with -1. Either way isSuccess gives false.
		return new Response(status == null || status.length == 0 ? -1 : status[0] & 0xFF);
	}

	public static class Response extends CommandResponse {
		private final int status;

		public Response(int status) {
			this.status = status;
		}

		/** True when the device reported status 0. */
		public boolean isSuccess() {
			return status == 0;
		}

		public int getStatus() {
			return status;
		}
	}
}
