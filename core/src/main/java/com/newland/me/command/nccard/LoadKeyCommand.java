/*
 * Builds the load-key request from a key mode and an offset, packing each as a one-byte TLV value.
 * The answer body is never read, and decode returns an empty response.
 */
package com.newland.me.command.nccard;

import com.newland.mtype.module.common.qpcard.QPKeyMode;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/**
 * Load stored Mifare key (0x0E05): request 01=key mode (ordinal byte), 02=offset (one byte);
 * answer none.
 */
public class LoadKeyCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x0E05;

	private final QPKeyMode keyMode;
	private final int offset;

	public LoadKeyCommand(QPKeyMode keyMode, int offset) {
		super(CODE);
		this.keyMode = keyMode;
		this.offset = offset;
	}

	@Override
	public byte[] encode() {
		TLVPackage pack = ISOUtils.newTlvPackage();
		// The enum's ordinal is the wire value, so reordering the QPKeyMode constants changes what
		// is sent. A null mode throws NullPointerException here.
		pack.append(0x01, new byte[] { (byte) keyMode.ordinal() });
		// Only the low eight bits survive the cast, so an offset of 300 goes out as 44.
		pack.append(0x02, new byte[] { (byte) offset });
		return pack.pack();
	}

	@Override
	public CommandResponse decode(byte[] data) {
		return new CommandResponse();
	}
}
