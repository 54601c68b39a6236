/*
 * Asks the device to make key material. All four request tags are always sent, and the answer
 * yields a result code plus the public key and signature bytes, which Response holds as given.
 */
package com.newland.me.a.m;

import com.newland.mtype.module.common.security.AuthenticationResult;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/**
 * Generate asymmetric data (0x0C03): request 01=sign type, 02=key index (1 byte), 03=key length
 * (4 bytes), 04=key version (1 byte); answer 01=result code (ResultCode ordinal), 02=public key,
 * 03=signature.
 */
public class GenerateAsymmetricDataCommand extends DeviceCommand<GenerateAsymmetricDataCommand.Response> {
	public static final int CODE = 0x0C03;
	private final byte signType;
	private final int keyIndex;
	private final int keyLen;
	private final int keyVersion;

	public GenerateAsymmetricDataCommand(byte signType, int keyIndex, int keyLen, int keyVersion) {
		super(CODE);
		this.signType = signType;
		this.keyIndex = keyIndex;
		this.keyLen = keyLen;
		this.keyVersion = keyVersion;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		// signType is sent as the raw byte given, not as an enum ordinal.
		tlv.append(0x01, new byte[] { signType });
		tlv.append(0x02, new byte[] { (byte) keyIndex });
		// The key length takes four bytes, so values above 255 survive here while the index and
		// version are cut to one byte. For example, 1024 fits in tag 03 but would wrap to 0x00 in
		// a one-byte tag.
		tlv.append(0x03, ISOUtils.intToBytes(keyLen, true));
		tlv.append(0x04, new byte[] { (byte) keyVersion });
		return tlv.pack();
	}

	@Override
	public Response decode(byte[] data) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(data);
		// Tag 01 must be present and its first byte a valid ResultCode index; tags 02 and 03 may
		// be absent, giving null.
		return new Response(AuthenticationResult.ResultCode.values()[tlv.getValue(0x01)[0] & 0xFF], tlv.getValue(0x02),
				tlv.getValue(0x03));
	}

	public static class Response extends CommandResponse {
		private final AuthenticationResult.ResultCode code;
		private final byte[] publicKey;
		private final byte[] signature;

		public Response(AuthenticationResult.ResultCode code, byte[] publicKey, byte[] signature) {
			this.code = code;
			this.publicKey = publicKey;
			this.signature = signature;
		}

		public AuthenticationResult.ResultCode getResultCode() {
			return code;
		}

		public byte[] getPublicKey() {
			return publicKey;
		}

		public byte[] getSignature() {
			return signature;
		}
	}
}
