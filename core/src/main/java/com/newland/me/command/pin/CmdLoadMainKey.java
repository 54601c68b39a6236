/*
 * Loads a main key into the external pad from a one-byte index and the key bytes. The answer code
 * and check value are parsed by KeyLoadResponse.
 */
package com.newland.me.command.pin;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.DeviceCommand;

/** External PIN pad main key (0x0811): request 01=keyIndex(1) 02=mainKey; answer 01=answerCode(2 ASCII) 02=checkValue. */
public class CmdLoadMainKey extends DeviceCommand<CmdLoadMainKey.Result> {
	public static final int CODE = 0x0811;
	private final int keyIndex;
	private final byte[] mainKey;

	public CmdLoadMainKey(int keyIndex, byte[] mainKey) {
		super(CODE);
		this.keyIndex = keyIndex;
		this.mainKey = mainKey;
	}

	@Override
	public byte[] encode() {
		TLVPackage p = ISOUtils.newTlvPackage();
		TlvFields.putByte(p, 0x01, keyIndex);
		TlvFields.put(p, 0x02, mainKey);
		return p.pack();
	}

	@Override
	public Result decode(byte[] data) {
		return new Result(data);
	}

	public static class Result extends KeyLoadResponse {
		/**
		 * Adds nothing; all parsing lives in KeyLoadResponse.
		 */
		Result(byte[] data) {
			super(data);
		}
	}
}
