/*
 * Asks the ME31 to collect an amount or a number from its keypad and decodes the typed value.
 * encode always sends the timeout, the input type and the two limits, and leaves out a null
 * display type, title, foot or scale tag. decode reads the result code and turns the ASCII amount
 * and number fields into BigDecimal values.
 */
package com.newland.me.fuiou.command.me31;

import com.newland.me.command.pin.TlvFields;
import com.newland.mtype.module.common.lcd.DispType;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CancelableCommand;
import com.newland.mtypex.command.CommandResponse;

import java.math.BigDecimal;

/**
 * ME31 keyboard input (0x0901): request 01=timeoutMillis(4) 02=inputType(1: 1 amount, 2 number) 03=max/length(4)
 * 04=min/decimal(4) 05=dispType 06=title 07=foot 08=scaleTag; answer 01=resultCode(1) 02=amount(ASCII decimal)
 * 03=number(ASCII decimal).
 */
public class KeyboardInputCommand extends CancelableCommand<KeyboardInputCommand.KeyboardInputResponse> {
	public static final int CODE = 0x0901;
	private final int timeoutMillis;
	private final int inputType;
	/**
	 * first and second go out unchanged as four-byte tags 03 and 04. How the device reads them
	 * depends on inputType.
	 */
	private final int first;
	private final int second;
	private final DispType dispType;
	private final String title;
	private final String foot;
	private final byte[] scaleTag;

	public KeyboardInputCommand(int timeoutMillis, int inputType, int first, int second, DispType dispType,
			String title, String foot, byte[] scaleTag) {
		super(CODE);
		this.timeoutMillis = timeoutMillis;
		this.inputType = inputType;
		this.first = first;
		this.second = second;
		this.dispType = dispType;
		this.title = title;
		this.foot = foot;
		this.scaleTag = scaleTag;
	}

	@Override
	public byte[] encode() {
		TLVPackage p = ISOUtils.newTlvPackage();
		TlvFields.putInt(p, 0x01, timeoutMillis);
		TlvFields.putByte(p, 0x02, inputType);
		TlvFields.putInt(p, 0x03, first);
		TlvFields.putInt(p, 0x04, second);
		TlvFields.putEnum(p, 0x05, dispType);
		TlvFields.putString(p, 0x06, title);
		TlvFields.putString(p, 0x07, foot);
		TlvFields.put(p, 0x08, scaleTag);
		return p.pack();
	}

	@Override
	public KeyboardInputResponse decode(byte[] data) {
		TLVPackage p = TlvFields.unpack(data);
		// A missing result code becomes -1, and a missing amount or number stays null.
		return new KeyboardInputResponse(TlvFields.getInt(p, 0x01), decimal(p, 0x02), decimal(p, 0x03));
	}

	private static BigDecimal decimal(TLVPackage p, int tag) {
		String s = TlvFields.getString(p, tag);
		// Spaces around the text are trimmed before parsing, so " 12.50" becomes 12.50 with scale
		// 2. Text that is not a decimal number makes BigDecimal throw NumberFormatException.
		return s == null ? null : new BigDecimal(s.trim());
	}

	public static class KeyboardInputResponse extends CommandResponse {
		private final int resultCode;
		private final BigDecimal amount;
		private final BigDecimal number;

		KeyboardInputResponse(int resultCode, BigDecimal amount, BigDecimal number) {
			this.resultCode = resultCode;
			this.amount = amount;
			this.number = number;
		}

		public int getResultCode() {
			return resultCode;
		}

		public BigDecimal getAmount() {
			return amount;
		}

		public BigDecimal getNumber() {
			return number;
		}
	}
}
