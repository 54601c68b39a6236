/*
 * Asks whether the display is monochrome or colour and maps the answer to an LCDClass constant.
 */
package com.newland.me.command.lcd;

import com.newland.mtype.module.common.lcd.LCDClass;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** Get LCD class (0x0206): request none; answer 01=LCD class (0 monochrome, 1 colour). */
public class GetLcdClassCommand extends DeviceCommand<GetLcdClassCommand.Response> {
	public static final int CODE = 0x0206;

	public GetLcdClassCommand() {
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
		// The number is used as an index into LCDClass.values(), so 0 gives the first constant and
		// 1 the second. Any value outside the enum throws ArrayIndexOutOfBoundsException.
		return new Response(LCDClass.values()[GetFontSizeCommand.intValue(tlv, 0x01)]);
	}

	public static class Response extends CommandResponse {
		private final LCDClass lcdClass;

		public Response(LCDClass lcdClass) {
			this.lcdClass = lcdClass;
		}

		public LCDClass getLcdClass() {
			return lcdClass;
		}
	}
}
