package com.newland.me.command.pin;

import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** Decrypt with a working key (0x0807): request 01=workingKey 02=encryptType 03=txnInfo 04=block; answer 01=output. */
public class DecryptCommand extends DeviceCommand<DecryptCommand.DecryptResponse> {
	public static final int CODE = 0x0807;
	private final WorkingKey workingKey;
	private final EncryptType encryptType;
	private final byte[] txnInfo;
	private final byte[] block;

	public DecryptCommand(WorkingKey workingKey, EncryptType encryptType, byte[] txnInfo, byte[] block) {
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
	public DecryptResponse decode(byte[] data) {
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
