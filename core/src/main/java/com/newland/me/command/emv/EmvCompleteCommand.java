/*
 * Sends one EMV processing step to the device kernel and wraps the reply as EMV data. The request
 * carries the optional algorithm type and the packed step parameters. The response adds nothing to
 * EmvDataResponse, so callers read results through getData or getTransInfo.
 */
package com.newland.me.command.emv;

import com.newland.me.emv.EmvTagPackage;
import com.newland.mtype.module.common.emv.EmvAlgorithmType;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.DeviceCommand;

/**
 * EMV step (0x0A04): request 01=algorithmType(1) 02=step parameters (EMV TLV of EmvTagPackage);
 * answer 01=EMV data (TLV; DF75 result, DF37 interface parameter, DF7B AID list, card data).
 */
public class EmvCompleteCommand extends DeviceCommand<EmvCompleteCommand.EmvCompleteResponse> {
	public static final int CODE = 0x0A04;
	private final EmvAlgorithmType algorithmType;
	private final EmvTagPackage params;

	public EmvCompleteCommand(EmvAlgorithmType algorithmType, EmvTagPackage params) {
		super(CODE);
		this.algorithmType = algorithmType;
		this.params = params;
	}

	@Override
	public byte[] encode() {
		TLVPackage p = ISOUtils.newTlvPackage();
		// A null algorithm type leaves field 01 out entirely; no default byte is sent.
		if (algorithmType != null) {
			p.append(0x01, new byte[]{(byte) algorithmType.ordinal()});
		}
		// params is packed each time encode runs, so its contents at that moment are what gets
		// sent.
		p.append(0x02, ISOUtils.newEmvPackager().pack(params));
		return p.pack();
	}

	@Override
	public EmvCompleteResponse decode(byte[] data) {
		return new EmvCompleteResponse(data);
	}

	public static class EmvCompleteResponse extends EmvDataResponse {
		EmvCompleteResponse(byte[] data) {
			super(data);
		}
	}
}
