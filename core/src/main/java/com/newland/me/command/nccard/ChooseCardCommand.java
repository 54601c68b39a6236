/*
 * Selects a contactless card by its serial number and ignores the answer.
 */
package com.newland.me.command.nccard;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/**
 * Select card (0x0E0D): request 01=serial number; answer none.
 */
public class ChooseCardCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x0E0D;

	private final byte[] uid;

	public ChooseCardCommand(byte[] uid) {
		super(CODE);
		this.uid = uid;
	}

	@Override
	public byte[] encode() {
		TLVPackage pack = ISOUtils.newTlvPackage();
		// A null serial number leaves the body empty; otherwise the bytes are sent as given, with
		// no length check.
		if (uid != null) {
			pack.append(0x01, uid);
		}
		return pack.pack();
	}

	@Override
	public CommandResponse decode(byte[] data) {
		return new CommandResponse();
	}
}
