/*
 * Builds a PIN entry request whose answer carries the device random and a MAC over it, and decodes
 * both the final answer and any interim key notifications. encode packs the four constructor
 * values through TlvFields. decode turns the final answer into Result. decodeNotification handles
 * messages that arrive while the entry is still open. Both decode paths unpack through
 * TlvFields.unpack, so null data gives an empty package.
 */
package com.newland.me.command.pin;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CancelableCommand;
import com.newland.mtypex.command.CommandResponse;

/**
 * PIN entry answered with the device random and a MAC over it (0x0808): request 01=maxLength(1) 02=timeoutSec(4)
 * 03=needPassword(1) 04=notifyKeys(1: report ENTER/BACKSPACE as notifications); answer 01=returnCode(1)
 * 02=inputLength(1) 03=encryptedPin 04=random 05=macRandom 06=mac; notification 01=notifyCode(1).
 */
public class RandomPinInputCommand extends CancelableCommand<RandomPinInputCommand.Result> {
	public static final int CODE = 0x0808;
	private final int maxLength;
	private final int timeoutSec;
	private final boolean needPassword;
	private final boolean notifyKeys;

	public RandomPinInputCommand(int maxLength, int timeoutSec, boolean needPassword, boolean notifyKeys) {
		super(CODE);
		this.maxLength = maxLength;
		this.timeoutSec = timeoutSec;
		this.needPassword = needPassword;
		this.notifyKeys = notifyKeys;
	}

	@Override
	public byte[] encode() {
		TLVPackage p = ISOUtils.newTlvPackage();
		TlvFields.putByte(p, 0x01, maxLength);
		TlvFields.putInt(p, 0x02, timeoutSec);
		TlvFields.putByte(p, 0x03, needPassword ? 1 : 0);
		TlvFields.putByte(p, 0x04, notifyKeys ? 1 : 0);
		return p.pack();
	}

	@Override
	public Result decode(byte[] data) {
		return new Result(TlvFields.unpack(data));
	}

	@Override
	public CommandResponse decodeNotification(byte[] data) {
		return new PinConfigEncoder.PinNotifyEvent(TlvFields.unpack(data));
	}

	public static class Result extends CommandResponse {
		private final int returnCode;
		private final int inputLength;
		private final byte[] encryptedPin;
		private final byte[] random;
		private final byte[] macRandom;
		private final byte[] mac;

		/**
		 * returnCode and inputLength become -1 when their tag is absent, through TlvFields.getInt.
		 * The four byte arrays hold whatever getValue returns for tags 03 to 06.
		 */
		Result(TLVPackage p) {
			returnCode = TlvFields.getInt(p, 0x01);
			inputLength = TlvFields.getInt(p, 0x02);
			encryptedPin = p.getValue(0x03);
			random = p.getValue(0x04);
			macRandom = p.getValue(0x05);
			mac = p.getValue(0x06);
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

		public byte[] getRandom() {
			return random;
		}

		public byte[] getMacRandom() {
			return macRandom;
		}

		public byte[] getMac() {
			return mac;
		}
	}
}
