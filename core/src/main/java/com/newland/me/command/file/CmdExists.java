/*
 * Asks whether a named file exists and turns field 01 of the reply into a boolean.
 */
package com.newland.me.command.file;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

import java.nio.charset.StandardCharsets;

/** File exists (0x0602): request 01=file name; answer 01=exists (1) or not (0). */
public class CmdExists extends DeviceCommand<CmdExists.Result> {
	public static final int CODE = 0x0602;
	private final String filename;

	public CmdExists(String filename) {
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
		// This is true only when field 01 is present, non-empty and has a nonzero first byte. Any
		// nonzero value, such as 0x02, counts as existing, and a missing field reads as false.
		return new Result(v != null && v.length > 0 && v[0] != 0);
	}

	public static class Result extends CommandResponse {
		private final boolean exists;

		public Result(boolean exists) {
			this.exists = exists;
		}

		public boolean exists() {
			return exists;
		}
	}
}
