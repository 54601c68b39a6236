/*
 * Decrypts with a working key by borrowing EncryptCommand for the request. An EncryptCommand
 * instance holds the fields and packs them, while this class sends its own code and reads tag 01
 * of the answer.
 */
package com.newland.me.command.pin;

import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** Decrypt with a working key (0x0807): request 01=workingKey 02=encryptType 03=txnInfo 04=block; answer 01=output. */
public class DecryptCommand extends DeviceCommand<DecryptCommand.DecryptResponse> {
	public static final int CODE = 0x0807;
	/** The same fields as an encryption, under this command's code. */
	private final EncryptCommand fields;

	public DecryptCommand(WorkingKey workingKey, EncryptType encryptType, byte[] txnInfo, byte[] block) {
		super(CODE);
		// Only this inner command's encode is used, so its code 0x0806 is never sent and its
		// decode is never called.
		this.fields = new EncryptCommand(workingKey, encryptType, txnInfo, block);
	}

	@Override
	public byte[] encode() {
		return fields.encode();
	}

	@Override
	public DecryptResponse decode(byte[] data) {
		// Parsed here rather than through fields, so that the answer becomes a DecryptResponse.
		return new DecryptResponse(TlvFields.unpack(data).getValue(0x01));
	}

	public static class DecryptResponse extends CommandResponse {
		private final byte[] data;

		DecryptResponse(byte[] data) {
			this.data = data;
		}

		public byte[] getDecryptedData() {
			return data;
		}
	}
}
