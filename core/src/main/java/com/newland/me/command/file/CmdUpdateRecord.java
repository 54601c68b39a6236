/*
 * Replaces the record that matches a key. It also owns the keyFields helper, which CmdFetchRecord
 * uses to build the same lookup fields. encode takes those fields and adds the new record as field
 * 05, and the reply decodes through CmdAddRecord.Result.
 */
package com.newland.me.command.file;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.DeviceCommand;

import java.nio.charset.StandardCharsets;

/**
 * Update record (0x0608): request 01=file name, 02=key offset (4 bytes), 03=key mask, 04=key
 * content, 05=new record; answer 01=result (0 success, 1 failed). The record whose key matches
 * is replaced.
 */
public class CmdUpdateRecord extends DeviceCommand<CmdAddRecord.Result> {
	public static final int CODE = 0x0608;
	private final String filename;
	private final int keyOffset;
	private final String keyMask;
	private final String keyContent;
	private final byte[] record;

	public CmdUpdateRecord(String filename, int keyOffset, String keyMask, String keyContent, byte[] record) {
		super(CODE);
		this.filename = filename;
		this.keyOffset = keyOffset;
		this.keyMask = keyMask;
		this.keyContent = keyContent;
		this.record = record;
	}

	/** The fields 01..04 that find a record, shared with CmdFetchRecord. */
	static TLVPackage keyFields(String filename, int keyOffset, String keyMask, String keyContent) {
		// The package is returned unpacked, so callers can append more fields before calling pack.
		TLVPackage tlv = ISOUtils.newTlvPackage();
		if (filename != null) {
			tlv.append(0x01, filename.getBytes(StandardCharsets.UTF_8));
		}
		// The key offset is always sent, even when it is 0.
		tlv.append(0x02, ISOUtils.intToBytes(keyOffset, true));
		if (keyMask != null) {
			// The mask and content are sent as UTF-8 text, not as raw bytes.
			tlv.append(0x03, keyMask.getBytes(StandardCharsets.UTF_8));
		}
		if (keyContent != null) {
			tlv.append(0x04, keyContent.getBytes(StandardCharsets.UTF_8));
		}
		return tlv;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = keyFields(filename, keyOffset, keyMask, keyContent);
		if (record != null) {
			// A null record leaves field 05 out, while the key fields are still sent.
			tlv.append(0x05, record);
		}
		return tlv.pack();
	}

	@Override
	public CmdAddRecord.Result decode(byte[] data) {
		return CmdAddRecord.Result.decode(data);
	}
}
