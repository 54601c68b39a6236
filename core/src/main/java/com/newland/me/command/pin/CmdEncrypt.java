/*
 * Encodes the key, encrypt type, input and IV as tags 01 to 04, and reads the answer's tag 01 as
 * the output. Subclasses pick another command code through the protected constructor and inherit
 * both encode and decode unchanged.
 */
package com.newland.me.command.pin;

import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** External PIN pad encrypt (0x0815): request 01=workingKey 02=encryptType 03=input 04=iv; answer 01=output. */
public class CmdEncrypt extends DeviceCommand<CmdEncrypt.Result> {
	public static final int CODE = 0x0815;
	private final WorkingKey workingKey;
	private final EncryptType encryptType;
	private final byte[] input;
	private final byte[] iv;

	public CmdEncrypt(WorkingKey workingKey, EncryptType encryptType, byte[] input, byte[] iv) {
		// Delegates with 0x0815 so that both paths set the fields in one place.
		this(CODE, workingKey, encryptType, input, iv);
	}

	/** The same fields under another command code (decrypt). */
	protected CmdEncrypt(int code, WorkingKey workingKey, EncryptType encryptType, byte[] input, byte[] iv) {
		super(code);
		this.workingKey = workingKey;
		this.encryptType = encryptType;
		this.input = input;
		this.iv = iv;
	}

	@Override
	public byte[] encode() {
		TLVPackage p = ISOUtils.newTlvPackage();
		TlvFields.putKey(p, 0x01, workingKey);
		TlvFields.putEnum(p, 0x02, encryptType);
		TlvFields.put(p, 0x03, input);
		TlvFields.put(p, 0x04, iv);
		return p.pack();
	}

	@Override
	public Result decode(byte[] data) {
		// The output is held as unpacked, and CmdDecrypt answers come back through this same
		// Result type.
		return new Result(TlvFields.unpack(data).getValue(0x01));
	}

	public static class Result extends CommandResponse {
		private final byte[] output;

		Result(byte[] output) {
			this.output = output;
		}

		public byte[] getOutput() {
			return output;
		}
	}
}
