/*
 * Runs a second PIN entry variant with the same fields as the standard one. A PinConfigEncoder
 * built from the constructor arguments does all the request encoding. This class supplies its own
 * command code and parses answers and notifications into subclasses of the standard result and
 * event types.
 */
package com.newland.me.command.pin;

import com.newland.mtype.module.common.cardreader.PeripheralMonitor;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.KeySoundParams;
import com.newland.mtype.module.common.pin.PinConfirmType;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtypex.command.CancelableCommand;
import com.newland.mtypex.command.CommandResponse;

/**
 * Chinaums PIN entry (0x0804): request, answer and notification tags as {@link PinConfigEncoder} (0x0803).
 */
public class ChinaumsPinInputCommand extends CancelableCommand<ChinaumsPinInputCommand.ChinaumsPinResult> {
	public static final int CODE = 0x0804;
	private final PinConfigEncoder fields;

	public ChinaumsPinInputCommand(WorkingKey workingKey, PinManageType pinManageType, AccountInputType accountInputType,
			String accountNumber, int pinTryValidTimes, byte[] supportLengths, PinConfirmType pinConfirmType,
			String applicationMessage, int timeoutSec, KeySoundParams keySoundParams, PeripheralMonitor[] monitors) {
		super(CODE);
		// The delegate is used only for encode, so its own command code is never sent; the code
		// passed to super above is what goes out.
		fields = new PinConfigEncoder(workingKey, pinManageType, accountInputType, accountNumber, pinTryValidTimes,
				supportLengths, pinConfirmType, applicationMessage, timeoutSec, keySoundParams, monitors);
	}

	@Override
	public byte[] encode() {
		return fields.encode();
	}

	@Override
	public ChinaumsPinResult decode(byte[] data) {
		return new ChinaumsPinResult(TlvFields.unpack(data));
	}

	/**
	 * Notifications during entry are parsed by the inherited PinNotifyEvent logic, which reads tag
	 * 01 as the notify code.
	 */
	@Override
	public CommandResponse decodeNotification(byte[] data) {
		return new ChinaumsNotifyEvent(TlvFields.unpack(data));
	}

	public static class ChinaumsNotifyEvent extends PinConfigEncoder.PinNotifyEvent {
		ChinaumsNotifyEvent(TLVPackage p) {
			super(p);
		}
	}

	/**
	 * Adds no fields of its own; it gives this command's answers a distinct type.
	 */
	public static class ChinaumsPinResult extends PinConfigEncoder.PinResult {
		ChinaumsPinResult(TLVPackage p) {
			super(p);
		}
	}
}
