/*
 * Asks for one text item chosen by a type byte and returns the ASCII text from tag 01, or null
 * when the answer lacks it.
 */
package com.newland.me.a.m;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

import java.nio.charset.StandardCharsets;

/** Get device text info (0x0C06), e.g. type 2 = part number: request 01=info type; answer 01=text (ASCII). */
public class GetDeviceTextInfoCommand extends DeviceCommand<GetDeviceTextInfoCommand.Response> {
	public static final int CODE = 0x0C06;
	/**
	 * Boxed so null can leave tag 01 out of the request.
	 */
	private final Integer infoType;

	public GetDeviceTextInfoCommand(Integer infoType) {
		super(CODE);
		this.infoType = infoType;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		if (infoType != null) {
			// byteValue keeps only the low eight bits; for example, 258 is sent as 0x02.
			tlv.append(0x01, new byte[] { infoType.byteValue() });
		}
		return tlv.pack();
	}

	@Override
	public Response decode(byte[] data) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(data);
		byte[] v = tlv.getValue(0x01);
		return new Response(v == null ? null : new String(v, StandardCharsets.US_ASCII));
	}

	public static class Response extends CommandResponse {
		private final String text;

		public Response(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}
	}
}
