/*
 * Shared base for EMV answers. It keeps field 01 as raw bytes and unpacks them into a transaction
 * info object only on request; subclasses just pass the data through.
 */
package com.newland.me.command.emv;

import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;

/**
 * An answer whose field 01 is EMV data: a BER-TLV list of EMV tags.
 */
public class EmvDataResponse extends CommandResponse {
	private final byte[] emvData;

	EmvDataResponse(byte[] data) {
		TLVPackage p = ISOUtils.newTlvPackage();
		p.unpack(data);
		byte[] v = p.getValue(0x01);
		// An absent field 01 becomes an empty array, so getData never returns null.
		this.emvData = v == null ? new byte[0] : v;
	}

	/** The EMV data as the device sent it. */
	public byte[] getData() {
		return emvData;
	}

	/** The EMV data set into base, or into a new EmvTransInfo when base is null. */
	public EmvTransInfo getTransInfo(EmvTransInfo base) {
		// Passing a base lets one object gather tags from several answers. Each call unpacks the
		// stored bytes again.
		return ISOUtils.newEmvPackager().unpack(emvData, base == null ? new EmvTransInfo() : base);
	}
}
