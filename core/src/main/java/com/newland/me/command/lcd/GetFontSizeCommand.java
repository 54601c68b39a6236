/*
 * Asks for the font size and returns it as a FontSize. Its intValue helper turns a TLV field into
 * an int and is shared with the cursor, LCD class and menu-loading commands.
 */
package com.newland.me.command.lcd;

import com.newland.mtype.module.common.lcd.FontSize;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** Get font size (0x020C): request none; answer 01=width, 02=height in pixels (4 bytes each). */
public class GetFontSizeCommand extends DeviceCommand<GetFontSizeCommand.Response> {
	public static final int CODE = 0x020C;

	public GetFontSizeCommand() {
		super(CODE);
	}

	/** The big-endian number held by the tag. */
	static int intValue(TLVPackage tlv, int tag) {
		byte[] v = tlv.getValue(tag);
		// The whole length of the value is read, so the single byte 05 and the four bytes 00 00 00
		// 05 both give 5. A missing tag fails here, because its length is used.
		return ISOUtils.bytesToInt(v, 0, v.length, true);
	}

	@Override
	public byte[] encode() {
		return new byte[0];
	}

	@Override
	public Response decode(byte[] data) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(data);
		return new Response(new FontSize(intValue(tlv, 0x01), intValue(tlv, 0x02)));
	}

	public static class Response extends CommandResponse {
		private final FontSize fontSize;

		public Response(FontSize fontSize) {
			this.fontSize = fontSize;
		}

		public FontSize getFontSize() {
			return fontSize;
		}
	}
}
