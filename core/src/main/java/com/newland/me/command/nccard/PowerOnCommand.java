/*
 * Requests contactless power-on for a card type and a slot. It then turns the TLV answer into a
 * QPCardResult holding the type found, the serial number and the answer to select.
 */
package com.newland.me.command.nccard;

import com.newland.mtype.module.common.qpcard.QPCardResult;
import com.newland.mtype.module.common.qpcard.QPCardType;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/**
 * Contactless power on (0x0E01): request 01=card type (ordinal byte), 02=slot (one byte); answer
 * 01=card type found (ordinal byte), 02=serial number, 03=answer to select.
 */
public class PowerOnCommand extends DeviceCommand<PowerOnCommand.Response> {
	public static final int CODE = 0x0E01;

	public static class Response extends CommandResponse {
		private final QPCardResult result;

		public Response(QPCardResult result) {
			this.result = result;
		}

		public QPCardResult getResult() {
			return result;
		}
	}

	private final QPCardType cardType;
	private final int slot;

	public PowerOnCommand(QPCardType cardType, int slot) {
		super(CODE);
		this.cardType = cardType;
		this.slot = slot;
	}

	@Override
	public byte[] encode() {
		TLVPackage pack = ISOUtils.newTlvPackage();
		// A null type leaves tag 01 out, so the request carries the slot alone.
		if (cardType != null) {
			pack.append(0x01, new byte[] { (byte) cardType.ordinal() });
		}
		pack.append(0x02, new byte[] { (byte) slot });
		return pack.pack();
	}

	@Override
	public Response decode(byte[] data) {
		TLVPackage pack = ISOUtils.newTlvPackage();
		pack.unpack(data);
		byte[] type = pack.getValue(0x01);
		// Without tag 01, the requested type is reported back, which is null if none was asked
		// for. Otherwise the byte, read unsigned, indexes QPCardType.values(): 0x02 gives
		// values()[2] and 0x81 gives values()[129] rather than a negative index. A byte past the
		// last constant, or an empty value, throws ArrayIndexOutOfBoundsException.
		QPCardType found = type == null ? cardType : QPCardType.values()[type[0] & 0xFF];
		return new Response(new QPCardResult(found, pack.getValue(0x02), pack.getValue(0x03)));
	}
}
