/*
 * Packs a PicBitmap's position, size and rows into a draw request. It reuses
 * DrawLineCommand.appendPoint for the x and y fields.
 */
package com.newland.me.command.lcd;

import com.newland.mtype.module.common.lcd.PicBitmap;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/**
 * Draw bitmap (0x0207): request 01=x, 02=y, 03=width, 04=height (4 bytes each), 05=bitmap rows;
 * answer none.
 */
public class DrawBitmapCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x0207;
	private final PicBitmap bitmap;

	public DrawBitmapCommand(PicBitmap bitmap) {
		super(CODE);
		this.bitmap = bitmap;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		// A null position leaves out tags 01 and 02, while width and height are still sent. The
		// bitmap itself must not be null, because its getters are called here.
		DrawLineCommand.appendPoint(tlv, 0x01, bitmap.getPosition());
		tlv.append(0x03, ISOUtils.intToBytes(bitmap.getWidth(), true));
		tlv.append(0x04, ISOUtils.intToBytes(bitmap.getHeight(), true));
		if (bitmap.getData() != null) {
			// The row bytes are sent as given, with no check against the width and height.
			tlv.append(0x05, bitmap.getData());
		}
		return tlv.pack();
	}

	@Override
	public CommandResponse decode(byte[] data) {
		return new CommandResponse();
	}
}
