/*
 * Builds the IC card power-on request and reads the ATR from the device's answer. The static
 * packSlot helper packs the slot and the card type as enum ordinals into one-byte TLV fields.
 * CmdSetICCardType reuses packSlot, so changing its tags or byte layout changes both commands.
 */
package com.newland.me.command.iccard;

import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.module.common.iccard.ICCardType;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** IC card power on (0x0503): request 01=slot, 02=card type; answer 01=ATR. */
public class CmdPowerOn extends DeviceCommand<CmdPowerOn.Result> {
	public static final int CODE = 0x0503;
	private final ICCardSlot slot;
	private final ICCardType cardType;

	public CmdPowerOn(ICCardSlot slot, ICCardType cardType) {
		super(CODE);
		this.slot = slot;
		this.cardType = cardType;
	}

	/** The slot (01) and card type (02) fields the IC card commands share, then 03=data. */
	static byte[] packSlot(ICCardSlot slot, ICCardType cardType, byte[] data) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		if (slot != null) {
			// The ordinal is cut to one byte, so reordering the enum constants changes what the
			// device receives; a null slot or type leaves its tag out instead of failing.
			tlv.append(0x01, new byte[]{(byte) slot.ordinal()});
		}
		if (cardType != null) {
			tlv.append(0x02, new byte[]{(byte) cardType.ordinal()});
		}
		if (data != null) {
			tlv.append(0x03, data);
		}
		return tlv.pack();
	}

	@Override
	public byte[] encode() {
		// Null data leaves tag 03 out, so the request holds only the slot and the card type.
		return packSlot(slot, cardType, null);
	}

	@Override
	public Result decode(byte[] data) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(data);
		// The ATR is tag 01's raw bytes, passed on without any check.
		return new Result(tlv.getValue(0x01));
	}

	public static class Result extends CommandResponse {
		private final byte[] atr;

		public Result(byte[] atr) {
			this.atr = atr;
		}

		public byte[] getAtr() {
			return atr;
		}
	}
}
