/*
 * Starts PIN entry on the external pad, which can report progress before the final answer. encode
 * packs eight request tags, decode turns the final answer into a Result, and decodeNotification
 * turns each interim message into a Notification holding one code. Both decoders unpack a fresh
 * TLV package from the bytes they get, so they share no state with the request fields.
 */
package com.newland.me.command.pin;

import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CancelableCommand;
import com.newland.mtypex.command.CommandResponse;

/**
 * External PIN pad PIN entry (0x0813): request 01=workingKey 02=pinManageType 03=accountInputType 04=accountNo
 * 05=minPinLength(1) 06=pinWaitTip 07=stopPinInput(1) 08=timeoutSec(4); answer 01=returnCode(1) 02=inputLength(1)
 * 03=encryptedPin 04=ksn; notification 01=notifyCode(1).
 */
public class CmdPinInput extends CancelableCommand<CmdPinInput.Result> {
	public static final int CODE = 0x0813;
	private final WorkingKey workingKey;
	private final PinManageType pinManageType;
	private final AccountInputType accountInputType;
	private final String accountNo;
	private final int minPinLength;
	private final byte[] pinWaitTip;
	private final boolean stopPinInput;
	private final int timeoutSec;

	public CmdPinInput(WorkingKey workingKey, PinManageType pinManageType, AccountInputType accountInputType,
			String accountNo, int minPinLength, byte[] pinWaitTip, boolean stopPinInput, int timeoutSec) {
		// The arguments are only stored; nothing is checked until encode reads them.
		super(CODE);
		this.workingKey = workingKey;
		this.pinManageType = pinManageType;
		this.accountInputType = accountInputType;
		this.accountNo = accountNo;
		this.minPinLength = minPinLength;
		this.pinWaitTip = pinWaitTip;
		this.stopPinInput = stopPinInput;
		this.timeoutSec = timeoutSec;
	}

	@Override
	public byte[] encode() {
		TLVPackage p = ISOUtils.newTlvPackage();
		TlvFields.putKey(p, 0x01, workingKey);
		TlvFields.putEnum(p, 0x02, pinManageType);
		TlvFields.putEnum(p, 0x03, accountInputType);
		TlvFields.putString(p, 0x04, accountNo);
		TlvFields.putByte(p, 0x05, minPinLength);
		TlvFields.put(p, 0x06, pinWaitTip);
		// The flag travels as a byte: 1 for true, 0 for false.
		TlvFields.putByte(p, 0x07, stopPinInput ? 1 : 0);
		TlvFields.putInt(p, 0x08, timeoutSec);
		return p.pack();
	}

	@Override
	public Result decode(byte[] data) {
		return new Result(TlvFields.unpack(data));
	}

	@Override
	public CommandResponse decodeNotification(byte[] data) {
		// Only tag 01 is read from a notification; any other tags are ignored.
		return new Notification(TlvFields.getInt(TlvFields.unpack(data), 0x01));
	}

	/** A key step the pad reports while the PIN is entered. */
	public static class Notification extends CommandResponse {
		private final int notifyCode;

		Notification(int notifyCode) {
			this.notifyCode = notifyCode;
		}

		public int getNotifyCode() {
			return notifyCode;
		}
	}

	public static class Result extends CommandResponse {
		private final int returnCode;
		private final int inputLength;
		private final byte[] encryptedPin;
		private final byte[] ksn;

		Result(TLVPackage p) {
			// The return code and input length come from one-byte tags read as ints. The PIN block
			// and KSN are kept as the raw bytes of tags 03 and 04.
			returnCode = TlvFields.getInt(p, 0x01);
			inputLength = TlvFields.getInt(p, 0x02);
			encryptedPin = p.getValue(0x03);
			ksn = p.getValue(0x04);
		}

		public int getReturnCode() {
			return returnCode;
		}

		public int getInputLength() {
			return inputLength;
		}

		public byte[] getEncryptedPin() {
			return encryptedPin;
		}

		public byte[] getKsn() {
			return ksn;
		}
	}
}
