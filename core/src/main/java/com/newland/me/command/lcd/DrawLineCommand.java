/*
 * Encodes a line as two points, each split into a four-byte x field and a four-byte y field. Its
 * appendPoint helper is also used by the bitmap, rectangle and cursor commands, so any change to
 * it reaches all of them.
 */
package com.newland.me.command.lcd;

import com.newland.mtype.module.common.lcd.PicLine;
import com.newland.mtype.module.common.lcd.Point;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** Draw line (0x0208): request 01=start x, 02=start y, 03=end x, 04=end y (4 bytes each); answer none. */
public class DrawLineCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x0208;
	private final PicLine line;

	public DrawLineCommand(PicLine line) {
		super(CODE);
		this.line = line;
	}

	/** Puts the point's x under tag and its y under tag + 1. */
	static void appendPoint(TLVPackage tlv, int tag, Point p) {
		// A null point writes neither tag, so its coordinates are missing from the request rather
		// than sent as zeros.
		if (p != null) {
			tlv.append(tag, ISOUtils.intToBytes(p.getX(), true));
			tlv.append(tag + 1, ISOUtils.intToBytes(p.getY(), true));
		}
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		appendPoint(tlv, 0x01, line.getStart());
		// The end point starts at tag 03, so its x and y take 03 and 04 after the start point's 01
		// and 02.
		appendPoint(tlv, 0x03, line.getEnd());
		return tlv.pack();
	}

	@Override
	public CommandResponse decode(byte[] data) {
		return new CommandResponse();
	}
}
