/*
 * Holds the single value a contactless answer carries under tag 01. Commands in this package share
 * the static decode, so each of them reads that tag the same way.
 */
package com.newland.me.command.nccard;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;

/**
 * An answer carrying one datum from the card in tag 01.
 */
public class DataResponse extends CommandResponse {
	private final byte[] data;

	public DataResponse(byte[] data) {
		// The array is kept as given, and getData returns the same array rather than a copy.
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	static DataResponse decode(byte[] answer) {
		TLVPackage pack = ISOUtils.newTlvPackage();
		pack.unpack(answer);
		return new DataResponse(pack.getValue(0x01));
	}
}
