/*
 * Passes the issuer's answer to the kernel for second issuance and returns the kernel's EMV data.
 * encode puts the algorithm type under field 01 and the packed SecondIssuanceRequest under field
 * 02, each only when present. The response is plain EMV data, read through EmvDataResponse.
 */
package com.newland.me.command.emv;

import com.newland.mtype.module.common.emv.EmvAlgorithmType;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.DeviceCommand;

/**
 * Second issuance (0x0A05): request 01=algorithmType(1) 02=issuer answer (EMV TLV: 8A, 91, 71, 72);
 * answer 01=EMV data (TLV; DF75 result, DF31 script results, ...).
 */
public class SecondIssuanceCommand extends DeviceCommand<SecondIssuanceCommand.SecondIssuanceResponse> {
	public static final int CODE = 0x0A05;
	private final EmvAlgorithmType algorithmType;
	private final SecondIssuanceRequest request;

	public SecondIssuanceCommand(EmvAlgorithmType algorithmType, SecondIssuanceRequest request) {
		super(CODE);
		this.algorithmType = algorithmType;
		this.request = request;
	}

	@Override
	public byte[] encode() {
		TLVPackage p = ISOUtils.newTlvPackage();
		if (algorithmType != null) {
			p.append(0x01, new byte[]{(byte) algorithmType.ordinal()});
		}
		// A null request is accepted and only leaves field 02 out.
		if (request != null) {
			p.append(0x02, ISOUtils.newEmvPackager().pack(request));
		}
		return p.pack();
	}

	@Override
	public SecondIssuanceResponse decode(byte[] data) {
		return new SecondIssuanceResponse(data);
	}

	public static class SecondIssuanceResponse extends EmvDataResponse {
		SecondIssuanceResponse(byte[] data) {
			super(data);
		}
	}
}
