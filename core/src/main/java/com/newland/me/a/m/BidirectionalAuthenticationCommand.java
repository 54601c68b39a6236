/*
 * Packs one authentication step into a TLV request and reads the device's result code and data
 * from the answer. Enum arguments go out as their ordinal in one byte. Null enums and null byte
 * arrays drop their tags, while the key index and version are always sent.
 */
package com.newland.me.a.m;

import com.newland.mtype.module.common.security.AuthDataMode;
import com.newland.mtype.module.common.security.AuthenticationResult;
import com.newland.mtype.module.common.security.AuthenticationType;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/**
 * Bidirectional authentication (0x0C01): request 01=authentication type (ordinal), 02=data mode
 * (ordinal), 03=key index, 04=key version (one byte each), 05=data, 06=encrypted data,
 * 07=reserved data; answer 01=result code (ResultCode ordinal), 02=data.
 */
public class BidirectionalAuthenticationCommand extends DeviceCommand<BidirectionalAuthenticationCommand.Response> {
	public static final int CODE = 0x0C01;
	private final AuthenticationType type;
	private final AuthDataMode mode;
	private final int keyIndex;
	private final int keyVersion;
	private final byte[] data;
	private final byte[] encryptedData;
	private final byte[] reservedData;

	public BidirectionalAuthenticationCommand(AuthenticationType type, AuthDataMode mode, int keyIndex, int keyVersion, byte[] data,
			byte[] encryptedData, byte[] reservedData) {
		super(CODE);
		this.type = type;
		this.mode = mode;
		this.keyIndex = keyIndex;
		this.keyVersion = keyVersion;
		this.data = data;
		this.encryptedData = encryptedData;
		this.reservedData = reservedData;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		if (type != null) {
			tlv.append(0x01, new byte[] { (byte) type.ordinal() });
		}
		if (mode != null) {
			tlv.append(0x02, new byte[] { (byte) mode.ordinal() });
		}
		// keyIndex and keyVersion are cut to their low byte; for example, 258 goes out as 0x02.
		tlv.append(0x03, new byte[] { (byte) keyIndex });
		tlv.append(0x04, new byte[] { (byte) keyVersion });
		if (data != null) {
			tlv.append(0x05, data);
		}
		if (encryptedData != null) {
			tlv.append(0x06, encryptedData);
		}
		if (reservedData != null) {
			tlv.append(0x07, reservedData);
		}
		return tlv.pack();
	}

	@Override
	public Response decode(byte[] data) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(data);
		// Tag 01 must be present: its first byte, read as 0..255, indexes ResultCode.values(). A
		// missing tag throws NullPointerException and an unknown code throws
		// ArrayIndexOutOfBoundsException. Tag 02 may be absent, which gives null data.
		return new Response(AuthenticationResult.ResultCode.values()[tlv.getValue(0x01)[0] & 0xFF], tlv.getValue(0x02));
	}

	/**
	 * Immutable answer; it keeps the byte array it is given, without copying.
	 */
	public static class Response extends CommandResponse {
		private final AuthenticationResult.ResultCode code;
		private final byte[] data;

		public Response(AuthenticationResult.ResultCode code, byte[] data) {
			this.code = code;
			this.data = data;
		}

		public AuthenticationResult.ResultCode getResultCode() {
			return code;
		}

		public byte[] getData() {
			return data;
		}
	}
}
