/*
 * Asks for the cursor position with an empty request and builds a Point from the x and y fields of
 * the answer.
 */
package com.newland.me.command.lcd;

import com.newland.mtype.module.common.lcd.Point;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** Get cursor position (0x0205): request none; answer 01=x, 02=y (4 bytes each). */
public class GetCursorPositionCommand extends DeviceCommand<GetCursorPositionCommand.Response> {
	public static final int CODE = 0x0205;

	public GetCursorPositionCommand() {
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
		// GetFontSizeCommand.intValue reads each tag as a big-endian number, so tags 01 and 02
		// must both be present; the bytes 00 00 00 0A give 10.
		return new Response(new Point(GetFontSizeCommand.intValue(tlv, 0x01), GetFontSizeCommand.intValue(tlv, 0x02)));
	}

	public static class Response extends CommandResponse {
		private final Point position;

		public Response(Point position) {
			this.position = position;
		}

		public Point getPosition() {
			return position;
		}
	}
}
