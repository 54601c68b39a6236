/*
 * Writes the device clock by formatting a Date with the pattern shared from GetDeviceDateCommand.
 * The ASCII text goes under tag 0x01. A null date sends an empty package.
 */
package com.newland.me.cmd.device;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Set device date (0x0106): request 01=date, ASCII yyyyMMddHHmmss; answer none. */
public class SetDeviceDateCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x0106;
	private final Date date;

	public SetDeviceDateCommand(Date date) {
		super(CODE);
		this.date = date;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		if (date != null) {
			// Formats in the JVM's default time zone. The device therefore receives local
			// wall-clock time, as GetDeviceDateCommand reads it back.
			String s = new SimpleDateFormat(GetDeviceDateCommand.DATE_FORMAT).format(date);
			tlv.append(0x01, s.getBytes(StandardCharsets.US_ASCII));
		}
		return tlv.pack();
	}

	@Override
	public CommandResponse decode(byte[] data) {
		return new CommandResponse();
	}
}
