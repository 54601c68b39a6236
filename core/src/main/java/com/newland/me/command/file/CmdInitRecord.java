/*
 * Sets up a record file with a fixed record size, capacity and key position, and reads the outcome
 * with CmdAddRecord.Result. The five sizes are always sent as 4-byte fields in the fixed order 02
 * to 06, while the name is sent only when non-null.
 */
package com.newland.me.command.file;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.DeviceCommand;

import java.nio.charset.StandardCharsets;

/**
 * Initialize record file (0x0605): request 01=file name, 02=record length, 03=record count,
 * 04=key offset, 05=key length, 06=string length (ints 4 bytes); answer 01=result (0 success,
 * 1 failed).
 */
public class CmdInitRecord extends DeviceCommand<CmdAddRecord.Result> {
	public static final int CODE = 0x0605;
	private final String filename;
	private final int recordLength;
	private final int recordNumber;
	private final int keyOffset;
	private final int keyLength;
	private final int strLength;

	/**
	 * The int parameters follow the field order 02 to 06. Swapping two of them still compiles but
	 * sends the wrong sizes.
	 */
	public CmdInitRecord(String filename, int recordLength, int recordNumber, int keyOffset, int keyLength,
			int strLength) {
		super(CODE);
		this.filename = filename;
		this.recordLength = recordLength;
		this.recordNumber = recordNumber;
		this.keyOffset = keyOffset;
		this.keyLength = keyLength;
		this.strLength = strLength;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		if (filename != null) {
			tlv.append(0x01, filename.getBytes(StandardCharsets.UTF_8));
		}
		// Every int field is written even when its value is 0, because an int has no absent value.
		tlv.append(0x02, ISOUtils.intToBytes(recordLength, true));
		tlv.append(0x03, ISOUtils.intToBytes(recordNumber, true));
		tlv.append(0x04, ISOUtils.intToBytes(keyOffset, true));
		tlv.append(0x05, ISOUtils.intToBytes(keyLength, true));
		tlv.append(0x06, ISOUtils.intToBytes(strLength, true));
		return tlv.pack();
	}

	@Override
	public CmdAddRecord.Result decode(byte[] data) {
		// Sharing the decoder means a failed init comes back in the same form as a failed add.
		return CmdAddRecord.Result.decode(data);
	}
}
