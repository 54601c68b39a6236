/*
 * Writes bytes to a numbered block. The block goes as a one-byte tag 01 and the data as tag 02,
 * and the device's answer body is discarded.
 */
package com.newland.me.command.nccard;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/**
 * Write Mifare block (0x0E09): request 01=block (one byte), 02=data; answer none.
 */
public class WriteBlockCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x0E09;

	private final int block;
	private final byte[] dataBlock;

	public WriteBlockCommand(int block, byte[] dataBlock) {
		super(CODE);
		this.block = block;
		this.dataBlock = dataBlock;
	}

	@Override
	public byte[] encode() {
		TLVPackage pack = ISOUtils.newTlvPackage();
		pack.append(0x01, new byte[] { (byte) block });
		// With null data, only tag 01 is sent. Otherwise the bytes go in as given, with no length
		// check here.
		if (dataBlock != null) {
			pack.append(0x02, dataBlock);
		}
		return pack.pack();
	}

	@Override
	public CommandResponse decode(byte[] data) {
		return new CommandResponse();
	}
}
