/*
 * Loads a main key under a key-encryption key. The kek type, one-byte index and key are always
 * packed, while the check mode and verify value are optional. The public overloads fill absent
 * options with null and all reach one private constructor, whose boxed Integer check mode lets
 * encode tell "not given" apart from zero.
 */
package com.newland.me.command.pin;

import com.newland.mtype.module.common.pin.KekUsingType;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.DeviceCommand;

/** Load main key (0x0801): request 01=kekUsingType 02=kekIndex(1) 03=mainKey 04=checkMode(1) 05=verifyValue; answer 01=answerCode(2 ASCII) 02=checkValue. */
public class LoadMainKeyCommand extends DeviceCommand<LoadMainKeyCommand.MainKeyResponse> {
	public static final int CODE = 0x0801;
	private final KekUsingType kekUsingType;
	private final int kekIndex;
	private final byte[] mainKey;
	/**
	 * Null means the caller gave no check mode, so tag 04 is left out; zero is still sent.
	 */
	private final Integer checkMode;
	private final byte[] verifyValue;

	public LoadMainKeyCommand(KekUsingType kekUsingType, int kekIndex, byte[] mainKey) {
		// The null argument can only match the private Integer constructor, since null cannot
		// become an int.
		this(kekUsingType, kekIndex, mainKey, null, null);
	}

	public LoadMainKeyCommand(KekUsingType kekUsingType, int kekIndex, byte[] mainKey, int checkMode) {
		this(kekUsingType, kekIndex, mainKey, Integer.valueOf(checkMode), null);
	}

	public LoadMainKeyCommand(KekUsingType kekUsingType, int kekIndex, byte[] mainKey, int checkMode, byte[] verifyValue) {
		// Boxing explicitly makes the private constructor the exact match. Passing the int as it
		// is would select this same constructor and fail to compile as a recursive call.
		this(kekUsingType, kekIndex, mainKey, Integer.valueOf(checkMode), verifyValue);
	}

	private LoadMainKeyCommand(KekUsingType kekUsingType, int kekIndex, byte[] mainKey, Integer checkMode, byte[] verifyValue) {
		super(CODE);
		this.kekUsingType = kekUsingType;
		this.kekIndex = kekIndex;
		this.mainKey = mainKey;
		this.checkMode = checkMode;
		this.verifyValue = verifyValue;
	}

	@Override
	public byte[] encode() {
		TLVPackage p = ISOUtils.newTlvPackage();
		TlvFields.putEnum(p, 0x01, kekUsingType);
		TlvFields.putByte(p, 0x02, kekIndex);
		TlvFields.put(p, 0x03, mainKey);
		if (checkMode != null) {
			// Unboxed to int for the one-byte field.
			TlvFields.putByte(p, 0x04, checkMode);
		}
		TlvFields.put(p, 0x05, verifyValue);
		return p.pack();
	}

	@Override
	public MainKeyResponse decode(byte[] data) {
		return new MainKeyResponse(data);
	}

	public static class MainKeyResponse extends KeyLoadResponse {
		MainKeyResponse(byte[] data) {
			super(data);
		}
	}
}
