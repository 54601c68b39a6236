/*
 * Asks for one block by number in a one-byte tag 01 and returns its contents through DataResponse.
 */
package com.newland.me.command.nccard;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.DeviceCommand;

/**
 * Read Mifare block (0x0E08): request 01=block (one byte); answer 01=block data.
 */
public class ReadBlockCommand extends DeviceCommand<DataResponse> {
	public static final int CODE = 0x0E08;

	private final int block;

	public ReadBlockCommand(int block) {
		super(CODE);
		this.block = block;
	}

	@Override
	public byte[] encode() {
		TLVPackage pack = ISOUtils.newTlvPackage();
		// Block numbers above 255 wrap to their low byte, so 260 becomes 4.
		pack.append(0x01, new byte[] { (byte) block });
		return pack.pack();
	}

	@Override
	public DataResponse decode(byte[] data) {
		return DataResponse.decode(data);
	}
}
