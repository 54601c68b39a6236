/*
 * Sends a contactless card authentication that names a key already held on the device by its
 * index, together with the key mode and block, and ignores the answer.
 */
package com.newland.me.command.nccard;

import com.newland.mtype.module.common.qpcard.QPKeyMode;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/**
 * Authenticate with a loaded key (0x0E06): request 01=key mode (ordinal byte), 02=block, 03=key
 * index (one byte); answer none.
 */
public class AuthByLoadedKeyCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x0E06;

	private final QPKeyMode keyMode;
	private final byte[] block;
	private final int keyIndex;

	public AuthByLoadedKeyCommand(QPKeyMode keyMode, byte[] block, int keyIndex) {
		super(CODE);
		this.keyMode = keyMode;
		this.block = block;
		this.keyIndex = keyIndex;
	}

	@Override
	public byte[] encode() {
		TLVPackage pack = ISOUtils.newTlvPackage();
		// keyMode must not be null; its ordinal becomes the single mode byte.
		pack.append(0x01, new byte[] { (byte) keyMode.ordinal() });
		if (block != null) {
			pack.append(0x02, block);
		}
		// The index is cut to one byte, so only 0 to 255 reach the device unchanged; 300 would go
		// out as 44.
		pack.append(0x03, new byte[] { (byte) keyIndex });
		return pack.pack();
	}

	@Override
	public CommandResponse decode(byte[] data) {
		return new CommandResponse();
	}
}
