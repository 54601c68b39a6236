/*
 * Opens card readers for a trade, showing a message, an amount and optional key maps, and returns
 * which readers opened. The amount is converted to whole cents and sent as 12 decimal digits
 * packed into 6 bytes. The null key-map arguments are skipped without shifting the tags of the
 * others.
 */
package com.newland.me.command.cardreader;

import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.swiper.TradeShowMsg;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CancelableCommand;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;

/**
 * Open card reader for a trade (0x0704): request 01=module types (one byte each), 02=timeout in
 * seconds (4 bytes), 03=show mode (TradeShowMsg), 04=trade text, 05=amount in cents (6 bytes BCD),
 * 06=full-screen custom text, 07..09=key maps 1..3; answer 01=module types of the readers that
 * opened.
 */
public class OpenCardReaderTradeCommand extends CancelableCommand<OpenCardReaderCommand.OpenCardReaderResponse> {
	public static final int CODE = 0x0704;
	private final ModuleType[] moduleTypes;
	private final int timeoutSeconds;
	private final TradeShowMsg showMsg;
	private final String show;
	private final BigDecimal amount;
	private final String customShow;
	private final byte[][] keyMaps;

	public OpenCardReaderTradeCommand(ModuleType[] moduleTypes, int timeoutSeconds, TradeShowMsg showMsg, String show,
			BigDecimal amount, String customShow, byte[] keyMap1, byte[] keyMap2, byte[] keyMap3) {
		super(CODE);
		this.moduleTypes = moduleTypes;
		this.timeoutSeconds = timeoutSeconds;
		this.showMsg = showMsg;
		this.show = show;
		this.amount = amount;
		this.customShow = customShow;
		this.keyMaps = new byte[][]{keyMap1, keyMap2, keyMap3};
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		if (moduleTypes != null) {
			tlv.append(0x01, OpenCardReaderCommand.packTypes(moduleTypes));
		}
		// The timeout is always sent; every other field besides module types is added only when
		// non-null.
		tlv.append(0x02, ISOUtils.intToBytes(timeoutSeconds, true));
		if (showMsg != null) {
			tlv.append(0x03, new byte[]{(byte) showMsg.ordinal()});
		}
		if (show != null) {
			tlv.append(0x04, show.getBytes(StandardCharsets.UTF_8));
		}
		if (amount != null) {
			// The amount is shifted two places and rounded half-up to whole cents. For example,
			// 12.345 becomes 1234.5, then 1235, giving the text "1235".
			String cents = amount.movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString();
			// The text is left-padded with zeros to 12 digits and read as hex pairs.
			// "000000001235" becomes the 6 bytes 00 00 00 00 12 35, so each decimal digit takes
			// one nibble.
			tlv.append(0x05, ISOUtils.hex2byte(String.format("%12s", cents).replace(' ', '0')));
		}
		if (customShow != null) {
			tlv.append(0x06, customShow.getBytes(StandardCharsets.UTF_8));
		}
		// Key map i goes under tag 0x07 + i, so key map 2 is always tag 0x08, whether or not key
		// map 1 is present.
		for (int i = 0; i < keyMaps.length; i++) {
			if (keyMaps[i] != null) {
				tlv.append(0x07 + i, keyMaps[i]);
			}
		}
		return tlv.pack();
	}

	@Override
	public OpenCardReaderCommand.OpenCardReaderResponse decode(byte[] data) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(data);
		// Decoding matches OpenCardReaderCommand's answer: only tag 0x01 is read, and a missing
		// tag gives an empty array.
		return new OpenCardReaderCommand.OpenCardReaderResponse(OpenCardReaderCommand.unpackTypes(tlv.getValue(0x01)));
	}
}
