/*
 * Sends a contactless card authentication that carries the key itself, together with the key mode,
 * block and offset, and ignores the answer.
 */
package com.newland.me.command.nccard;

import com.newland.mtype.module.common.qpcard.QPKeyMode;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/**
 * Authenticate with a given key (0x0E07): request 01=key mode (ordinal byte), 02=block, 03=offset
 * (one byte), 04=key data; answer none.
 */
public class AuthByExtendKeyCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x0E07;

	private final QPKeyMode keyMode;
	private final byte[] block;
	private final int offset;
	private final byte[] keyData;

	public AuthByExtendKeyCommand(QPKeyMode keyMode, byte[] block, int offset, byte[] keyData) {
		super(CODE);
		this.keyMode = keyMode;
		this.block = block;
		this.offset = offset;
		this.keyData = keyData;
	}

	@Override
	public byte[] encode() {
		TLVPackage pack = ISOUtils.newTlvPackage();
		// The key mode must not be null, since its ordinal is read; its one byte follows the order
		// of QPKeyMode's constants.
		pack.append(0x01, new byte[] { (byte) keyMode.ordinal() });
		if (block != null) {
			pack.append(0x02, block);
		}
		// The offset is cut to one byte, so 256 is sent as 0 and 257 as 1. Block and key data are
		// left out when null.
		pack.append(0x03, new byte[] { (byte) offset });
		if (keyData != null) {
			pack.append(0x04, keyData);
		}
		return pack.pack();
	}

	@Override
	public CommandResponse decode(byte[] data) {
		return new CommandResponse();
	}
}
