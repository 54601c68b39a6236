/*
 * Asks the kernel for the values of chosen tags and decodes the reply either as general EMV data
 * or as card information. The caller supplies the tag list already encoded, and it goes into field
 * 02 unchanged.
 */
package com.newland.me.command.emv;

import com.newland.mtype.module.common.emv.EmvAlgorithmType;
import com.newland.mtype.module.common.emv.EmvCardInfo;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.DeviceCommand;

/**
 * Reads kernel data (0x0A07): request 01=algorithmType(1) 02=tags (each tag as 4 big-endian bytes);
 * answer 01=EMV data (TLV of the requested tags the kernel holds).
 */
public class FetchEmvDataCommand extends DeviceCommand<FetchEmvDataCommand.FetchEmvDataResponse> {
	public static final int CODE = 0x0A07;
	private final EmvAlgorithmType algorithmType;
	private final byte[] tags;

	public FetchEmvDataCommand(EmvAlgorithmType algorithmType, byte[] tags) {
		super(CODE);
		this.algorithmType = algorithmType;
		this.tags = tags;
	}

	@Override
	public byte[] encode() {
		TLVPackage p = ISOUtils.newTlvPackage();
		if (algorithmType != null) {
			p.append(0x01, new byte[]{(byte) algorithmType.ordinal()});
		}
		// The tags are sent as given, so the caller must lay out each tag in 4 bytes, for example
		// 9F02 as 00 00 9F 02. A null array leaves the field out.
		if (tags != null) {
			p.append(0x02, tags);
		}
		return p.pack();
	}

	@Override
	public FetchEmvDataResponse decode(byte[] data) {
		return new FetchEmvDataResponse(data);
	}

	public static class FetchEmvDataResponse extends EmvDataResponse {
		FetchEmvDataResponse(byte[] data) {
			super(data);
		}

		public EmvCardInfo getCardInfo() {
			// Unlike getTransInfo, this always fills a fresh EmvCardInfo from the same stored
			// bytes.
			return ISOUtils.newEmvPackager().unpack(getData(), new EmvCardInfo());
		}
	}
}
