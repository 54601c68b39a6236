/*
 * Asks the device to collect keyed input and turns the answer into a return code and text. encode
 * packs the prompt settings as TLV fields and decode reads the answer into a Result. Result adds a
 * number view and an amount view over the same text.
 */
package com.newland.me.command.keyboard;

import com.newland.mtype.module.common.lcd.DispType;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CancelableCommand;
import com.newland.mtypex.command.CommandResponse;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

/**
 * Input data (0x0402): request 01=timeout in ms (4 bytes), 02=mode (1 amount, 2 number, 3 text,
 * 4 password), 03=min length, 04=max length, 05=display type, 06=title, 07=text or default value;
 * answer 01=return code (6 = cancelled by the user), 02=the typed text (an amount in cents).
 */
public class CmdInputData extends CancelableCommand<CmdInputData.Result> {
	public static final int CODE = 0x0402;
	private final int timeoutMillis;
	private final int mode;
	private final int minLen;
	private final int maxLen;
	private final DispType dispType;
	private final String title;
	private final String text;

	public CmdInputData(int timeoutMillis, int mode, int minLen, int maxLen, DispType dispType, String title,
			String text) {
		super(CODE);
		this.timeoutMillis = timeoutMillis;
		this.mode = mode;
		this.minLen = minLen;
		this.maxLen = maxLen;
		this.dispType = dispType;
		this.title = title;
		this.text = text;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.append(0x01, ISOUtils.intToBytes(timeoutMillis, true));
		// Mode, minimum length and maximum length are each cut to one byte, so values above 255
		// wrap; for example, 300 is sent as 44.
		tlv.append(0x02, new byte[]{(byte) mode});
		tlv.append(0x03, new byte[]{(byte) minLen});
		tlv.append(0x04, new byte[]{(byte) maxLen});
		if (dispType != null) {
			tlv.append(0x05, new byte[]{(byte) dispType.ordinal()});
		}
		if (title != null) {
			// Title and default text go out as UTF-8, and a null value leaves its tag out.
			tlv.append(0x06, title.getBytes(StandardCharsets.UTF_8));
		}
		if (text != null) {
			tlv.append(0x07, text.getBytes(StandardCharsets.UTF_8));
		}
		return tlv.pack();
	}

	@Override
	public Result decode(byte[] data) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(data);
		byte[] rc = tlv.getValue(0x01);
		byte[] typed = tlv.getValue(0x02);
		// The first byte of the return code is read unsigned, so 0xFA becomes 250 rather than -6.
		// A missing code becomes 0 and missing text stays null.
		return new Result(rc == null ? 0 : rc[0] & 0xFF, typed == null ? null : new String(typed, StandardCharsets.UTF_8));
	}

	public static class Result extends CommandResponse {
		private final int returnCode;
		private final String text;

		public Result(int returnCode, String text) {
			this.returnCode = returnCode;
			this.text = text;
		}

		public int getReturnCode() {
			return returnCode;
		}

		public String getText() {
			return text;
		}

		/** The typed digits as a number; null when nothing was typed. */
		public BigDecimal getNumber() {
			// Empty text counts as nothing typed. Text that is not a number makes the BigDecimal
			// constructor throw NumberFormatException.
			return text == null || text.isEmpty() ? null : new BigDecimal(text);
		}

		/** The typed amount, keyed in cents: "1250" is 12.50; null when nothing was typed. */
		public BigDecimal getAmount() {
			BigDecimal n = getNumber();
			// Moving the point two places to the left turns cents into units, so "5" gives 0.05.
			return n == null ? null : n.movePointLeft(2);
		}
	}
}
