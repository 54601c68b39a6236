/*
 * Loads a working key into the external pad. The key type, two one-byte indexes and the key bytes
 * go as tags 01 to 04, and KeyLoadResponse parses the answer into an answer code and a check
 * value.
 */
package com.newland.me.command.pin;

import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.DeviceCommand;

/** External PIN pad working key (0x0812): request 01=workingKeyType 02=keyIndex(1) 03=emptyKeyIndex(1) 04=workingKey; answer 01=answerCode(2 ASCII) 02=checkValue. */
public class CmdLoadWorkingKey extends DeviceCommand<CmdLoadWorkingKey.Result> {
	public static final int CODE = 0x0812;
	private final WorkingKeyType workingKeyType;
	private final int keyIndex;
	private final int emptyKeyIndex;
	private final byte[] workingKey;

	public CmdLoadWorkingKey(WorkingKeyType workingKeyType, int keyIndex, int emptyKeyIndex, byte[] workingKey) {
		super(CODE);
		this.workingKeyType = workingKeyType;
		this.keyIndex = keyIndex;
		this.emptyKeyIndex = emptyKeyIndex;
		this.workingKey = workingKey;
	}

	@Override
	public byte[] encode() {
		TLVPackage p = ISOUtils.newTlvPackage();
		TlvFields.putEnum(p, 0x01, workingKeyType);
		TlvFields.putByte(p, 0x02, keyIndex);
		// emptyKeyIndex goes in its own tag 03, separate from keyIndex in tag 02, so the two int
		// arguments must not be swapped when calling the constructor.
		TlvFields.putByte(p, 0x03, emptyKeyIndex);
		TlvFields.put(p, 0x04, workingKey);
		return p.pack();
	}

	@Override
	public Result decode(byte[] data) {
		return new Result(data);
	}

	public static class Result extends KeyLoadResponse {
		Result(byte[] data) {
			super(data);
		}
	}
}
