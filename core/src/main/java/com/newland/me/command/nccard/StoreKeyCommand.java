/*
 * Packs a key mode, a key index and the key bytes into a TLV request that stores the key on the
 * device. The answer is not parsed.
 */
package com.newland.me.command.nccard;

import com.newland.mtype.module.common.qpcard.QPKeyMode;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/**
 * Store Mifare key (0x0E04): request 01=key mode (ordinal byte), 02=key index (one byte), 03=key
 * data; answer none.
 */
public class StoreKeyCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x0E04;

	private final QPKeyMode keyMode;
	private final int keyIndex;
	private final byte[] keyData;

	public StoreKeyCommand(QPKeyMode keyMode, int keyIndex, byte[] keyData) {
		super(CODE);
		this.keyMode = keyMode;
		this.keyIndex = keyIndex;
		this.keyData = keyData;
	}

	@Override
	public byte[] encode() {
		TLVPackage pack = ISOUtils.newTlvPackage();
		// The wire value is the enum ordinal. A null mode throws NullPointerException before
		// anything is packed.
		pack.append(0x01, new byte[] { (byte) keyMode.ordinal() });
		pack.append(0x02, new byte[] { (byte) keyIndex });
		// Null key data drops tag 03 entirely rather than sending an empty value.
		if (keyData != null) {
			pack.append(0x03, keyData);
		}
		return pack.pack();
	}

	@Override
	public CommandResponse decode(byte[] data) {
		return new CommandResponse();
	}
}
