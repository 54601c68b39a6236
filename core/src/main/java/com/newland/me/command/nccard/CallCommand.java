/*
 * Sends a command APDU to the contactless card and passes the answer bytes to DataResponse.decode.
 */
package com.newland.me.command.nccard;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.DeviceCommand;

/**
 * Contactless APDU (0x0E03): request 01=command APDU; answer 01=response APDU.
 */
public class CallCommand extends DeviceCommand<DataResponse> {
	public static final int CODE = 0x0E03;

	private final byte[] apdu;

	public CallCommand(byte[] apdu) {
		super(CODE);
		this.apdu = apdu;
	}

	@Override
	public byte[] encode() {
		TLVPackage pack = ISOUtils.newTlvPackage();
		// A null APDU sends an empty body; otherwise the bytes are passed through unchanged.
		if (apdu != null) {
			pack.append(0x01, apdu);
		}
		return pack.pack();
	}

	@Override
	public DataResponse decode(byte[] data) {
		return DataResponse.decode(data);
	}
}
