/*
 * Appends one record to a record file on the device. It also defines Result, the outcome type that
 * the init and update record commands decode with as well. encode writes the file name as UTF-8
 * and then the record bytes, each only when non-null.
 */
package com.newland.me.command.file;

import com.newland.mtype.module.common.storage.StorageResult;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

import java.nio.charset.StandardCharsets;

/** Add record (0x0607): request 01=file name, 02=record; answer 01=result (0 success, 1 failed). */
public class CmdAddRecord extends DeviceCommand<CmdAddRecord.Result> {
	public static final int CODE = 0x0607;
	private final String filename;
	private final byte[] record;

	public CmdAddRecord(String filename, byte[] record) {
		super(CODE);
		this.filename = filename;
		this.record = record;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		if (filename != null) {
			// Names go out as UTF-8 in every file command here, so a non-ASCII name takes more
			// bytes than characters; for example, "é" takes 2.
			tlv.append(0x01, filename.getBytes(StandardCharsets.UTF_8));
		}
		if (record != null) {
			tlv.append(0x02, record);
		}
		return tlv.pack();
	}

	@Override
	public Result decode(byte[] data) {
		return Result.decode(data);
	}

	/** The outcome of a record store command. */
	public static class Result extends CommandResponse {
		private final StorageResult result;

		public Result(StorageResult result) {
			this.result = result;
		}

		static Result decode(byte[] data) {
			TLVPackage tlv = ISOUtils.newTlvPackage();
			tlv.unpack(data);
			byte[] v = tlv.getValue(0x01);
			// The byte is read unsigned and used as a position in StorageResult, so the enum order
			// must match the device's codes: 0 maps to the first constant and 1 to the second.
			return new Result(StorageResult.values()[v[0] & 0xFF]);
		}

		public StorageResult getResult() {
			return result;
		}
	}
}
