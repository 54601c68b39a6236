/*
 * Loads a working key that is encrypted under a stored main key. The load type, key type, main-key
 * index, target index, encrypted key and verify value go as tags 01 to 06, and the answer is
 * parsed by KeyLoadResponse.
 */
package com.newland.me.command.pin;

import com.newland.mtype.module.common.pin.LoadKeyType;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.DeviceCommand;

/** Load working key (0x0802): request 01=loadKeyType 02=workingKeyType 03=mainKeyIndex(1) 04=keyIndex(1) 05=encryptedKey 06=verifyValue; answer 01=answerCode(2 ASCII) 02=checkValue. */
public class LoadWorkingKeyCommand extends DeviceCommand<LoadWorkingKeyCommand.WorkingKeyResponse> {
	public static final int CODE = 0x0802;
	private final LoadKeyType loadKeyType;
	private final WorkingKeyType workingKeyType;
	private final int mainKeyIndex;
	private final int keyIndex;
	private final byte[] encryptedKey;
	private final byte[] verifyValue;

	public LoadWorkingKeyCommand(WorkingKeyType workingKeyType, int mainKeyIndex, int keyIndex, byte[] encryptedKey) {
		// Both optional fields start as null here, and encode still hands them to the TlvFields
		// helpers in their tag positions.
		this(null, workingKeyType, mainKeyIndex, keyIndex, encryptedKey, null);
	}

	public LoadWorkingKeyCommand(LoadKeyType loadKeyType, WorkingKeyType workingKeyType, int mainKeyIndex, int keyIndex,
			byte[] encryptedKey, byte[] verifyValue) {
		super(CODE);
		this.loadKeyType = loadKeyType;
		this.workingKeyType = workingKeyType;
		this.mainKeyIndex = mainKeyIndex;
		this.keyIndex = keyIndex;
		this.encryptedKey = encryptedKey;
		this.verifyValue = verifyValue;
	}

	@Override
	public byte[] encode() {
		TLVPackage p = ISOUtils.newTlvPackage();
		TlvFields.putEnum(p, 0x01, loadKeyType);
		TlvFields.putEnum(p, 0x02, workingKeyType);
		TlvFields.putByte(p, 0x03, mainKeyIndex);
		TlvFields.putByte(p, 0x04, keyIndex);
		TlvFields.put(p, 0x05, encryptedKey);
		TlvFields.put(p, 0x06, verifyValue);
		return p.pack();
	}

	@Override
	public WorkingKeyResponse decode(byte[] data) {
		return new WorkingKeyResponse(data);
	}

	public static class WorkingKeyResponse extends KeyLoadResponse {
		WorkingKeyResponse(byte[] data) {
			super(data);
		}
	}
}
