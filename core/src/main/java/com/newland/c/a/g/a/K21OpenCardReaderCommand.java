/*
 * Builds the TLV request that starts a card search and parses two kinds of answer: decode for the
 * final card-found result, and decodeNotification for an interim notice that a chip card was
 * powered on. Two public constructors pick the variant: one sends the insert-card flag and a
 * search rule, the other the tracks to read. Both funnel into the private constructor, which
 * stores null for the fields the chosen variant leaves out, so encode skips those tags.
 */
package com.newland.c.a.g.a;

import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.cardreader.CardResultType;
import com.newland.mtype.module.common.cardreader.OpenCardReaderResult;
import com.newland.mtype.module.common.cardreader.SearchCardRule;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CancelableCommand;
import com.newland.mtypex.command.CommandResponse;

import java.nio.charset.StandardCharsets;

/**
 * K21 open card reader (0x0B02): request 01=notice (UTF-8), 02=reader types (ModuleType ordinal,
 * one byte each), 03=optional no chip, 04=optional insert card, 05=timeout seconds (4 bytes),
 * 06=search rule (ordinal), 07=needed tracks (SwiperReadModel ordinal, one byte each); answer
 * 01=reader types where the card was found, 02=card result type (CardResultType ordinal), 03=snr;
 * notification (an IC card was powered on) 01=ATR.
 */
public class K21OpenCardReaderCommand extends CancelableCommand<CommandResponse> {
	public static final int CODE = 0x0B02;
	private final String notice;
	private final ModuleType[] readerTypes;
	private final boolean optionalNoChip;
	/**
	 * Boxed so null can mean not sent; only the constructor taking a search rule sets it.
	 */
	private final Boolean optionalInsertCard;
	private final int timeoutSec;
	private final SearchCardRule rule;
	private final SwiperReadModel[] needTracks;

	/**
	 * Variant for searching with a rule; needTracks stays null, so tag 07 is omitted.
	 */
	public K21OpenCardReaderCommand(String notice, ModuleType[] readerTypes, boolean optionalNoChip, boolean optionalInsertCard,
			int timeoutSec, SearchCardRule rule) {
		this(notice, readerTypes, optionalNoChip, optionalInsertCard, timeoutSec, rule, null);
	}

	/**
	 * Variant for reading tracks; the insert-card flag and the rule stay null, so tags 04 and 06
	 * are omitted.
	 */
	public K21OpenCardReaderCommand(String notice, ModuleType[] readerTypes, boolean optionalNoChip, SwiperReadModel[] needTracks,
			int timeoutSec) {
		this(notice, readerTypes, optionalNoChip, null, timeoutSec, null, needTracks);
	}

	private K21OpenCardReaderCommand(String notice, ModuleType[] readerTypes, boolean optionalNoChip, Boolean optionalInsertCard,
			int timeoutSec, SearchCardRule rule, SwiperReadModel[] needTracks) {
		super(CODE);
		this.notice = notice;
		this.readerTypes = readerTypes;
		this.optionalNoChip = optionalNoChip;
		this.optionalInsertCard = optionalInsertCard;
		this.timeoutSec = timeoutSec;
		this.rule = rule;
		this.needTracks = needTracks;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		if (notice != null) {
			tlv.append(0x01, notice.getBytes(StandardCharsets.UTF_8));
		}
		if (readerTypes != null) {
			byte[] v = new byte[readerTypes.length];
			for (int i = 0; i < v.length; i++) {
				// Enum ordinals go on the wire as single bytes, so reordering ModuleType changes
				// what the device receives; for example, the constant at ordinal 3 is sent as
				// 0x03.
				v[i] = (byte) readerTypes[i].ordinal();
			}
			tlv.append(0x02, v);
		}
		// Tag 03 is always sent as 0 or 1, unlike the optional tags around it.
		tlv.append(0x03, new byte[] { (byte) (optionalNoChip ? 1 : 0) });
		if (optionalInsertCard != null) {
			tlv.append(0x04, new byte[] { (byte) (optionalInsertCard ? 1 : 0) });
		}
		// The timeout always goes out as the four bytes from intToBytes; tag 05 is never omitted.
		tlv.append(0x05, ISOUtils.intToBytes(timeoutSec, true));
		if (rule != null) {
			tlv.append(0x06, new byte[] { (byte) rule.ordinal() });
		}
		if (needTracks != null) {
			byte[] v = new byte[needTracks.length];
			for (int i = 0; i < v.length; i++) {
				v[i] = (byte) needTracks[i].ordinal();
			}
			tlv.append(0x07, v);
		}
		return tlv.pack();
	}

	@Override
	public CommandResponse decode(byte[] data) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(data);
		byte[] v = tlv.getValue(0x01);
		// A missing tag 01 gives a zero-length array rather than null, both here and in the
		// response.
		ModuleType[] types = new ModuleType[v == null ? 0 : v.length];
		for (int i = 0; i < types.length; i++) {
			// Masking with 0xFF reads the byte as 0..255 before indexing ModuleType.values(); a
			// value past the last constant throws ArrayIndexOutOfBoundsException.
			types[i] = ModuleType.values()[v[i] & 0xFF];
		}
		byte[] kind = tlv.getValue(0x02);
		// Only the first byte of tag 02 is read; an absent tag gives a null result type.
		CardResultType resultType = kind == null ? null : CardResultType.values()[kind[0] & 0xFF];
		// The found reader types appear both in the response and inside OpenCardReaderResult. The
		// result also carries tag 03 as the snr, which is null when absent.
		return new CardFoundResponse(types, new OpenCardReaderResult(types, resultType, tlv.getValue(0x03)));
	}

	@Override
	public CommandResponse decodeNotification(byte[] data) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(data);
		// Tag 01 holds the ATR and is null when the notification lacks it.
		return new CardPoweredOnResponse(tlv.getValue(0x01));
	}

	/** An IC card was powered on; carries its answer to reset. */
	public static class CardPoweredOnResponse extends CommandResponse {
		/**
		 * Held as given, without copying.
		 */
		private final byte[] atr;

		public CardPoweredOnResponse(byte[] atr) {
			this.atr = atr;
		}

		public byte[] getAtr() {
			return atr;
		}
	}

	/** A card was found: the readers that found it and the read result. */
	public static class CardFoundResponse extends CommandResponse {
		/**
		 * Same array that is passed into the result, not a copy.
		 */
		private final ModuleType[] readerTypes;
		private final OpenCardReaderResult result;

		public CardFoundResponse(ModuleType[] readerTypes, OpenCardReaderResult result) {
			this.readerTypes = readerTypes;
			this.result = result;
		}

		public ModuleType[] getReaderTypes() {
			return readerTypes;
		}

		public OpenCardReaderResult getResult() {
			return result;
		}
	}
}
