/*
 * Builds the standard PIN entry request and reads its answers. encode packs up to eleven tags from
 * the constructor fields, decode reads the final result, and decodeNotification reads each interim
 * key-step code. The nested result and event types have package-private constructors that take an
 * unpacked TLV package, so the other PIN entry command here reuses them by subclassing. That
 * command also reuses encode by holding an instance of this class, so changing the tags or field
 * order here changes both commands.
 */
package com.newland.me.command.pin;

import com.newland.mtype.module.common.cardreader.PeripheralMonitor;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.KeySoundParams;
import com.newland.mtype.module.common.pin.PinConfirmType;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CancelableCommand;
import com.newland.mtypex.command.CommandResponse;

/**
 * Standard PIN entry (0x0803): request 01=workingKey 02=pinManageType 03=accountInputType 04=accountNumber
 * 05=pinTryValidTimes(1) 06=supportLengths 07=pinConfirmType 08=applicationMessage 09=timeoutSec(4)
 * 0A=keySound(frequency(4)+duration(4)) 0B=monitors(ordinal bytes); answer 01=returnCode(1) 02=pinLength(1) 03=encryptedPin
 * 04=ksn; notification 01=notifyCode(1).
 */
public class PinConfigEncoder extends CancelableCommand<PinConfigEncoder.PinResult> {
	public static final int CODE = 0x0803;
	private final WorkingKey workingKey;
	private final PinManageType pinManageType;
	private final AccountInputType accountInputType;
	private final String accountNumber;
	private final int pinTryValidTimes;
	private final byte[] supportLengths;
	private final PinConfirmType pinConfirmType;
	private final String applicationMessage;
	private final int timeoutSec;
	private final KeySoundParams keySoundParams;
	private final PeripheralMonitor[] monitors;

	public PinConfigEncoder(WorkingKey workingKey, PinManageType pinManageType, AccountInputType accountInputType,
			String accountNumber, int pinTryValidTimes, byte[] supportLengths, PinConfirmType pinConfirmType,
			String applicationMessage, int timeoutSec) {
		// Leaves the key sound and monitors null, so tag 0A is not sent.
		this(workingKey, pinManageType, accountInputType, accountNumber, pinTryValidTimes, supportLengths,
				pinConfirmType, applicationMessage, timeoutSec, null, null);
	}

	public PinConfigEncoder(WorkingKey workingKey, PinManageType pinManageType, AccountInputType accountInputType,
			String accountNumber, int pinTryValidTimes, byte[] supportLengths, PinConfirmType pinConfirmType,
			String applicationMessage, int timeoutSec, KeySoundParams keySoundParams, PeripheralMonitor[] monitors) {
		super(CODE);
		this.workingKey = workingKey;
		this.pinManageType = pinManageType;
		this.accountInputType = accountInputType;
		this.accountNumber = accountNumber;
		this.pinTryValidTimes = pinTryValidTimes;
		this.supportLengths = supportLengths;
		this.pinConfirmType = pinConfirmType;
		this.applicationMessage = applicationMessage;
		this.timeoutSec = timeoutSec;
		this.keySoundParams = keySoundParams;
		this.monitors = monitors;
	}

	@Override
	public byte[] encode() {
		TLVPackage p = ISOUtils.newTlvPackage();
		TlvFields.putKey(p, 0x01, workingKey);
		// Encoded by PinManageTypeEncoder rather than putEnum, giving the ordinal as one byte; a
		// null type omits tag 02.
		if (pinManageType != null) {
			p.append(0x02, new PinManageTypeEncoder().encode(pinManageType));
		}
		TlvFields.putEnum(p, 0x03, accountInputType);
		TlvFields.putString(p, 0x04, accountNumber);
		TlvFields.putByte(p, 0x05, pinTryValidTimes);
		TlvFields.put(p, 0x06, supportLengths);
		TlvFields.putEnum(p, 0x07, pinConfirmType);
		TlvFields.putString(p, 0x08, applicationMessage);
		TlvFields.putInt(p, 0x09, timeoutSec);
		if (keySoundParams != null) {
			// Frequency comes first, then duration; each is converted by intToBytes with the same
			// flag, and the two are concatenated into one eight-byte value.
			p.append(0x0A, ISOUtils.concat(ISOUtils.intToBytes(keySoundParams.getFrequency(), true),
					ISOUtils.intToBytes(keySoundParams.getDuration(), true)));
		}
		TlvFields.putEnums(p, 0x0B, monitors);
		return p.pack();
	}

	@Override
	public PinResult decode(byte[] data) {
		// The bytes are unpacked once, and the PinResult constructor reads all its tags from that
		// one package.
		return new PinResult(TlvFields.unpack(data));
	}

	@Override
	public CommandResponse decodeNotification(byte[] data) {
		return new PinNotifyEvent(TlvFields.unpack(data));
	}

	/** A key step the device reports while the PIN is entered. */
	public static class PinNotifyEvent extends CommandResponse {
		private final int notifyCode;

		/**
		 * Only tag 01 is read; other tags in a notification are ignored.
		 */
		PinNotifyEvent(TLVPackage p) {
			notifyCode = TlvFields.getInt(p, 0x01);
		}

		public int getNotifyCode() {
			return notifyCode;
		}
	}

	public static class PinResult extends CommandResponse {
		private final int returnCode;
		private final int pinLength;
		private final byte[] encryptedPin;
		private final byte[] ksn;

		/**
		 * The return code and PIN length come from one-byte tags read as ints. The PIN block and
		 * KSN are kept as the raw values of tags 03 and 04.
		 */
		PinResult(TLVPackage p) {
			returnCode = TlvFields.getInt(p, 0x01);
			pinLength = TlvFields.getInt(p, 0x02);
			encryptedPin = p.getValue(0x03);
			ksn = p.getValue(0x04);
		}

		public int getReturnCode() {
			return returnCode;
		}

		public int getPinLength() {
			return pinLength;
		}

		public byte[] getEncryptedPin() {
			return encryptedPin;
		}

		public byte[] getKsn() {
			return ksn;
		}
	}

	/** The one-byte code of a PIN management type, as commands and the EMV PIN payload carry it. */
	public static class PinManageTypeEncoder {
		/**
		 * Holds no state, so encode can create a fresh instance each time. A null type throws
		 * NullPointerException here, which encode avoids by checking first.
		 */
		public byte[] encode(PinManageType type) {
			return new byte[]{(byte) type.ordinal()};
		}
	}
}
