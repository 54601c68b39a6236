/*
 * Waits for a card of the given kinds and reports which readers opened, the card result type and
 * the card's snr. It is a CancelableCommand, so a pending wait can be aborted. The answer is
 * decoded into OpenCardReaderInfoCommand.CardReadResponse, the same type that command uses when a
 * card was already read. Module types are unpacked by OpenCardReaderCommand's shared helper.
 */
package com.newland.me.command.cardreader;

import com.newland.mtype.module.common.cardreader.CardReaderResult;
import com.newland.mtype.module.common.cardreader.CardResultType;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CancelableCommand;

import java.nio.charset.StandardCharsets;

/**
 * Open card by kind (0x0705): request 01=card kinds (OpenCardType, one byte each), 02=timeout in
 * seconds (4 bytes), 03=operator prompt, 04=card rule; answer 01=module types of the readers that
 * opened, 02=card result type, 03=card snr.
 */
public class OpenCardCommand extends CancelableCommand<OpenCardReaderInfoCommand.CardReadResponse> {
	public static final int CODE = 0x0705;
	private final OpenCardType[] cardTypes;
	private final int timeoutSeconds;
	private final String operator;
	private final CardRule cardRule;

	public OpenCardCommand(OpenCardType[] cardTypes, int timeoutSeconds, String operator, CardRule cardRule) {
		super(CODE);
		this.cardTypes = cardTypes;
		this.timeoutSeconds = timeoutSeconds;
		this.operator = operator;
		this.cardRule = cardRule;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		if (cardTypes != null) {
			byte[] v = new byte[cardTypes.length];
			for (int i = 0; i < v.length; i++) {
				// Each kind is sent as its ordinal byte; a null element in the array throws
				// NullPointerException here.
				v[i] = (byte) cardTypes[i].ordinal();
			}
			tlv.append(0x01, v);
		}
		// The timeout is always sent as 4 bytes; tags 0x03 and 0x04 are added only when given.
		tlv.append(0x02, ISOUtils.intToBytes(timeoutSeconds, true));
		if (operator != null) {
			tlv.append(0x03, operator.getBytes(StandardCharsets.UTF_8));
		}
		if (cardRule != null) {
			tlv.append(0x04, new byte[]{(byte) cardRule.ordinal()});
		}
		return tlv.pack();
	}

	@Override
	public OpenCardReaderInfoCommand.CardReadResponse decode(byte[] data) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(data);
		byte[] type = tlv.getValue(0x02);
		// A missing or empty result tag leaves the card result type null rather than failing. A
		// present byte is masked to 0..255 and used as the CardResultType index.
		CardResultType cardResultType = type == null || type.length == 0 ? null : CardResultType.values()[type[0] & 0xFF];
		// A missing tag 0x01 yields an empty module-type array through unpackTypes, never null.
		return new OpenCardReaderInfoCommand.CardReadResponse(new CardReaderResult(
				OpenCardReaderCommand.unpackTypes(tlv.getValue(0x01)), cardResultType, tlv.getValue(0x03)));
	}
}
