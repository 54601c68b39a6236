/*
 * Looks a record up by key and returns its bytes. The request fields come from
 * CmdUpdateRecord.keyFields, so fetch and update find records the same way. Field 01 of the reply
 * becomes the record, or null when it is absent.
 */
package com.newland.me.command.file;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/**
 * Fetch record (0x0609): request 01=file name, 02=key offset (4 bytes), 03=key mask, 04=key
 * content; answer 01=the matching record, absent when none matches.
 */
public class CmdFetchRecord extends DeviceCommand<CmdFetchRecord.Result> {
	public static final int CODE = 0x0609;
	private final String filename;
	private final int keyOffset;
	private final String keyMask;
	private final String keyContent;

	public CmdFetchRecord(String filename, int keyOffset, String keyMask, String keyContent) {
		super(CODE);
		this.filename = filename;
		this.keyOffset = keyOffset;
		this.keyMask = keyMask;
		this.keyContent = keyContent;
	}

	@Override
	public byte[] encode() {
		// Because keyFields is reused, a change to the key layout there also changes this request.
		return CmdUpdateRecord.keyFields(filename, keyOffset, keyMask, keyContent).pack();
	}

	@Override
	public Result decode(byte[] data) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(data);
		// When field 01 is missing this holds null, and RemoteFileDirector.fetchRecord passes that
		// on as no match.
		return new Result(tlv.getValue(0x01));
	}

	public static class Result extends CommandResponse {
		private final byte[] record;

		public Result(byte[] record) {
			this.record = record;
		}

		public byte[] getRecord() {
			return record;
		}
	}
}
