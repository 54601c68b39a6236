/*
 * Packs the working key, encrypt type, transaction info and block into tags 01 to 04, and returns
 * the answer's tag 01 as the encrypted data. DecryptCommand wraps an instance of this class to
 * reuse the same request layout, so changing the tags or their order here changes decryption
 * requests too.
 */
package com.newland.me.command.pin;

import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** Encrypt with a working key (0x0806): request 01=workingKey 02=encryptType 03=txnInfo 04=block; answer 01=output. */
public class EncryptCommand extends DeviceCommand<EncryptCommand.EncryptResponse> {
	public static final int CODE = 0x0806;
	private final WorkingKey workingKey;
	private final EncryptType encryptType;
	private final byte[] txnInfo;
	private final byte[] block;

	public EncryptCommand(WorkingKey workingKey, EncryptType encryptType, byte[] txnInfo, byte[] block) {
		super(CODE);
		this.workingKey = workingKey;
		this.encryptType = encryptType;
		this.txnInfo = txnInfo;
		this.block = block;
	}

	@Override
	public byte[] encode() {
		TLVPackage p = ISOUtils.newTlvPackage();
		TlvFields.putKey(p, 0x01, workingKey);
		TlvFields.putEnum(p, 0x02, encryptType);
		TlvFields.put(p, 0x03, txnInfo);
		TlvFields.put(p, 0x04, block);
		return p.pack();
	}

	@Override
	public EncryptResponse decode(byte[] data) {
		// Reads only tag 01; a DecryptCommand never reaches this method.
		return new EncryptResponse(TlvFields.unpack(data).getValue(0x01));
	}

	public static class EncryptResponse extends CommandResponse {
		private final byte[] data;

		EncryptResponse(byte[] data) {
			this.data = data;
		}

		public byte[] getEncryptedData() {
			return data;
		}
	}
}
