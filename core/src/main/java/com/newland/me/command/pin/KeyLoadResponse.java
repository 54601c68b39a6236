/*
 * Shared parser for key-load answers: the constructor unpacks the bytes once, then reads tag 01 as
 * a string and tag 02 as raw bytes.
 */
package com.newland.me.command.pin;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtypex.command.CommandResponse;

/** The answer of a key load: 01=answerCode (2 ASCII, "00" loaded) 02=checkValue. */
public class KeyLoadResponse extends CommandResponse {
	private final String answerCode;
	private final byte[] checkValue;

	/**
	 * Package-private, so only code in this package builds it.
	 */
	KeyLoadResponse(byte[] data) {
		TLVPackage p = TlvFields.unpack(data);
		this.answerCode = TlvFields.getString(p, 0x01);
		this.checkValue = p.getValue(0x02);
	}

	public String getAnswerCode() {
		return answerCode;
	}

	public byte[] getCheckValue() {
		return checkValue;
	}
}
