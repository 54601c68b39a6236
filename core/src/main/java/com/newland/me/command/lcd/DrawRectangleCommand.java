/*
 * Encodes a rectangle by its two corners through DrawLineCommand.appendPoint and ignores the
 * answer.
 */
package com.newland.me.command.lcd;

import com.newland.mtype.module.common.lcd.PicRectangle;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/**
 * Draw rectangle (0x0209): request 01=left, 02=top, 03=right, 04=bottom (4 bytes each); answer
 * none.
 */
public class DrawRectangleCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x0209;
	private final PicRectangle rectangle;

	public DrawRectangleCommand(PicRectangle rectangle) {
		super(CODE);
		this.rectangle = rectangle;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		// The left-top corner fills tags 01 and 02, and the right-bottom corner fills 03 and 04. A
		// null corner drops its pair of tags. The rectangle itself must not be null.
		DrawLineCommand.appendPoint(tlv, 0x01, rectangle.getLeftTop());
		DrawLineCommand.appendPoint(tlv, 0x03, rectangle.getRightBottom());
		return tlv.pack();
	}

	@Override
	public CommandResponse decode(byte[] data) {
		return new CommandResponse();
	}
}
