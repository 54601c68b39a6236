/*
 * Asks the device for its clock with an empty request and parses the 14-character ASCII answer
 * into a Date. Parsing goes through a new SimpleDateFormat for each decode.
 */
package com.newland.me.cmd.device;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Get device date (0x0105): request none; answer 01=date, ASCII yyyyMMddHHmmss. */
public class GetDeviceDateCommand extends DeviceCommand<GetDeviceDateCommand.Response> {
	public static final int CODE = 0x0105;
	/**
	 * Package-private so SetDeviceDateCommand formats with the same pattern, keeping both
	 * directions in one layout.
	 */
	static final String DATE_FORMAT = "yyyyMMddHHmmss";

	public GetDeviceDateCommand() {
		super(CODE);
	}

	@Override
	public byte[] encode() {
		return new byte[0];
	}

	@Override
	public Response decode(byte[] data) throws ParseException {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(data);
		String date = new String(tlv.getValue(0x01), StandardCharsets.US_ASCII);
		// A fresh SimpleDateFormat per call avoids sharing that non-thread-safe class. Parsing
		// uses the JVM's default time zone, and malformed text makes decode throw ParseException.
		return new Response(new SimpleDateFormat(DATE_FORMAT).parse(date));
	}

	public static class Response extends CommandResponse {
		private final Date date;

		public Response(Date date) {
			this.date = date;
		}

		public Date getDate() {
			return date;
		}
	}
}
