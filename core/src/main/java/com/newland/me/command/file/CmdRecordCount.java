/*
 * Asks how many records a named file holds. The name is sent as UTF-8, and field 01 of the reply
 * is read as an integer.
 */
package com.newland.me.command.file;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

import java.nio.charset.StandardCharsets;

/** Record count (0x0606): request 01=file name; answer 01=number of records (4 bytes). */
public class CmdRecordCount extends DeviceCommand<CmdRecordCount.Result> {
	public static final int CODE = 0x0606;
	private final String filename;

	public CmdRecordCount(String filename) {
		super(CODE);
		this.filename = filename;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		if (filename != null) {
			tlv.append(0x01, filename.getBytes(StandardCharsets.UTF_8));
		}
		return tlv.pack();
	}

	@Override
	public Result decode(byte[] data) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(data);
		byte[] v = tlv.getValue(0x01);
		// The whole field is converted, whatever its length, not a fixed 4 bytes.
		return new Result(ISOUtils.bytesToInt(v, 0, v.length, true));
	}

	public static class Result extends CommandResponse {
		private final int count;

		public Result(int count) {
			this.count = count;
		}

		public int getCount() {
			return count;
		}
	}
}
