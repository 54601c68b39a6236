/*
 * Moves the cursor to a Point, sent as four-byte x and y fields through
 * DrawLineCommand.appendPoint, and ignores the answer.
 */
package com.newland.me.command.lcd;

import com.newland.mtype.module.common.lcd.Point;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** Set cursor position (0x0204): request 01=x, 02=y (4 bytes each); answer none. */
public class SetCursorPositionCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x0204;
	private final Point position;

	public SetCursorPositionCommand(Point position) {
		super(CODE);
		this.position = position;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		// A null position sends an empty body rather than a default of 0,0.
		DrawLineCommand.appendPoint(tlv, 0x01, position);
		return tlv.pack();
	}

	@Override
	public CommandResponse decode(byte[] data) {
		return new CommandResponse();
	}
}
