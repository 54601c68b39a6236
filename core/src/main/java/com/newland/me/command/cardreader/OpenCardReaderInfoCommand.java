/*
 * Opens card readers while showing a prompt. Its answer takes one of two shapes, so decode returns
 * a different class for each. Without a result tag, the answer only lists the opened readers. With
 * one, it also carries a card already read, and the answer becomes a CardReadResponse. That class
 * is what OpenCardCommand also returns.
 */
package com.newland.me.command.cardreader;

import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.cardreader.CardReaderResult;
import com.newland.mtype.module.common.cardreader.CardResultType;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CancelableCommand;
import com.newland.mtypex.command.CommandResponse;

import java.nio.charset.StandardCharsets;

/**
 * Open card reader with a prompt (0x0702): request 01=module types (one byte each), 02=timeout in
 * seconds (4 bytes), 03=prompt text, 04=bluetooth link (1) or not (0); answer 01=module types of
 * the readers that opened, and when a card was already read 02=card result type, 03=card snr.
 */
public class OpenCardReaderInfoCommand extends CancelableCommand<CommandResponse> {
	public static final int CODE = 0x0702;
	private final ModuleType[] moduleTypes;
	private final int timeoutSeconds;
	private final String preInfo;
	private final boolean bluetooth;

	public OpenCardReaderInfoCommand(ModuleType[] moduleTypes, int timeoutSeconds, String preInfo, boolean bluetooth) {
		super(CODE);
		this.moduleTypes = moduleTypes;
		this.timeoutSeconds = timeoutSeconds;
		this.preInfo = preInfo;
		this.bluetooth = bluetooth;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		if (moduleTypes != null) {
			tlv.append(0x01, OpenCardReaderCommand.packTypes(moduleTypes));
		}
		tlv.append(0x02, ISOUtils.intToBytes(timeoutSeconds, true));
		if (preInfo != null) {
			tlv.append(0x03, preInfo.getBytes(StandardCharsets.UTF_8));
		}
		// The bluetooth flag is always sent as one byte: 1 for true, 0 for false.
		tlv.append(0x04, new byte[]{(byte) (bluetooth ? 1 : 0)});
		return tlv.pack();
	}

	/** An OpenCardReaderInfoResponse, or a CardReadResponse when the answer carries a card result. */
	@Override
	public CommandResponse decode(byte[] data) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(data);
		ModuleType[] types = OpenCardReaderCommand.unpackTypes(tlv.getValue(0x01));
		byte[] resultType = tlv.getValue(0x02);
		// A missing or empty tag 0x02 is the sign that no card was read. Only then does decode
		// return the plain module-type response.
		if (resultType == null || resultType.length == 0) {
			return new OpenCardReaderInfoResponse(types);
		}
		// The result byte is masked to 0..255 and used as the CardResultType index. Tag 0x03 may
		// still be absent and is passed on as getValue returns it.
		CardResultType cardResultType = CardResultType.values()[resultType[0] & 0xFF];
		return new CardReadResponse(new CardReaderResult(types, cardResultType, tlv.getValue(0x03)));
	}

	public static class OpenCardReaderInfoResponse extends CommandResponse {
		private final ModuleType[] moduleTypes;

		public OpenCardReaderInfoResponse(ModuleType[] moduleTypes) {
			this.moduleTypes = moduleTypes;
		}

		public ModuleType[] getModuleTypes() {
			return moduleTypes;
		}
	}

	/** Also gives the readers that opened, for the blocking open. */
	public static class CardReadResponse extends OpenCardReaderInfoResponse {
		private final CardReaderResult result;

		public CardReadResponse(CardReaderResult result) {
			// The parent's module types come from the result itself. Code that checks for an
			// OpenCardReaderInfoResponse therefore also gets the opened readers from a
			// CardReadResponse.
			super(result.getOpenedCardReaders());
			this.result = result;
		}

		public CardReaderResult getResult() {
			return result;
		}
	}
}
