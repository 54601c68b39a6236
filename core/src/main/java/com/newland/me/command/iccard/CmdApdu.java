/*
 * Sends an APDU to the IC card in a slot and returns the card's reply. The request is built by
 * CmdPowerOn.packSlot with the APDU as its data, and field 01 of the reply is kept as raw bytes.
 */
package com.newland.me.command.iccard;

import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.module.common.iccard.ICCardType;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** IC card APDU (0x0505): request 01=slot, 02=card type, 03=APDU; answer 01=card reply with SW1 SW2. */
public class CmdApdu extends DeviceCommand<CmdApdu.Result> {
	public static final int CODE = 0x0505;
	private final ICCardSlot slot;
	private final ICCardType cardType;
	private final byte[] apdu;

	public CmdApdu(ICCardSlot slot, ICCardType cardType, byte[] apdu) {
		super(CODE);
		this.slot = slot;
		this.cardType = cardType;
		this.apdu = apdu;
	}

	@Override
	public byte[] encode() {
		// Using packSlot keeps the slot and card type encoded the same way as in the power
		// commands.
		return CmdPowerOn.packSlot(slot, cardType, apdu);
	}

	@Override
	public Result decode(byte[] data) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(data);
		// The card's status bytes stay at the end of the returned data. The data is null when
		// field 01 is absent.
		return new Result(tlv.getValue(0x01));
	}

	public static class Result extends CommandResponse {
		private final byte[] data;

		public Result(byte[] data) {
			this.data = data;
		}

		public byte[] getData() {
			return data;
		}
	}
}
