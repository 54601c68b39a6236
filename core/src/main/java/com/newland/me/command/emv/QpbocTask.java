/*
 * Runs a contactless qPBOC transaction. encode packs the transaction parameters, any raw data, the
 * aid-only flag and the card wait time into one request. The response exposes the returned EMV
 * data as a fresh EmvTransInfo. The four-argument constructor is the full form, and the shorter
 * one fixes aidOnly to false.
 */
package com.newland.me.command.emv;

import com.newland.me.emv.QpbocPackage;
import com.newland.mtype.module.common.emv.EmvAlgorithmType;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.DeviceCommand;

/**
 * qPBOC transaction on the tapped card (0x0A08): request 01=algorithmType(1) 02=transaction
 * parameters (EMV TLV of QpbocPackage) 03=raw data 04=aidOnly(1, 1 = read the AID information
 * only) 05=seconds to wait for the card (4 bytes); answer 01=EMV data (TLV).
 */
public class QpbocTask extends DeviceCommand<QpbocTask.QpbocResponse> {
	public static final int CODE = 0x0A08;
	private final EmvAlgorithmType algorithmType;
	private final QpbocPackage transPackage;
	private final boolean aidOnly;
	private final int cardWaitSeconds;

	public QpbocTask(EmvAlgorithmType algorithmType, QpbocPackage transPackage, int cardWaitSeconds) {
		// Delegates with aidOnly false, so field 04 is left out of the request.
		this(algorithmType, transPackage, false, cardWaitSeconds);
	}

	public QpbocTask(EmvAlgorithmType algorithmType, QpbocPackage transPackage, boolean aidOnly, int cardWaitSeconds) {
		super(CODE);
		this.algorithmType = algorithmType;
		this.transPackage = transPackage;
		this.aidOnly = aidOnly;
		this.cardWaitSeconds = cardWaitSeconds;
	}

	@Override
	public byte[] encode() {
		TLVPackage p = ISOUtils.newTlvPackage();
		if (algorithmType != null) {
			p.append(0x01, new byte[]{(byte) algorithmType.ordinal()});
		}
		// transPackage is required, because it is packed here and then read for raw data on the
		// next line.
		p.append(0x02, ISOUtils.newEmvPackager().pack(transPackage));
		// Raw data travels in its own field 03, next to the packed parameters, and is left out
		// when null.
		if (transPackage.getRawData() != null) {
			p.append(0x03, transPackage.getRawData());
		}
		if (aidOnly) {
			// Field 04 is sent only when aidOnly is true. False is signalled by the field's
			// absence, not by a 0 byte.
			p.append(0x04, new byte[]{1});
		}
		// The wait time is always sent, even when it is 0.
		p.append(0x05, ISOUtils.intToBytes(cardWaitSeconds, true));
		return p.pack();
	}

	@Override
	public QpbocResponse decode(byte[] data) {
		return new QpbocResponse(data);
	}

	public static class QpbocResponse extends EmvDataResponse {
		QpbocResponse(byte[] data) {
			super(data);
		}

		public EmvTransInfo getResult() {
			// Passing null makes getTransInfo build a new EmvTransInfo on every call.
			return getTransInfo(null);
		}
	}
}
