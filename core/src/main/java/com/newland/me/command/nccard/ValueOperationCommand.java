/*
 * One request layout serves both increment and decrement. The factory method picks the command
 * code, and encode is identical for both, so the code alone tells the device which way to move the
 * value.
 */
package com.newland.me.command.nccard;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/**
 * Mifare value block increment (0x0E0A) and decrement (0x0E0B): request 01=block (one byte),
 * 02=value data; answer none.
 */
public class ValueOperationCommand extends DeviceCommand<CommandResponse> {
	public static final int INCREMENT_CODE = 0x0E0A;
	public static final int DECREMENT_CODE = 0x0E0B;

	private final int block;
	private final byte[] dataBlock;

	/**
	 * Private, so callers must go through increment or decrement and cannot pass any other code.
	 */
	private ValueOperationCommand(int code, int block, byte[] dataBlock) {
		super(code);
		this.block = block;
		this.dataBlock = dataBlock;
	}

	public static ValueOperationCommand increment(int block, byte[] dataBlock) {
		return new ValueOperationCommand(INCREMENT_CODE, block, dataBlock);
	}

	public static ValueOperationCommand decrement(int block, byte[] dataBlock) {
		return new ValueOperationCommand(DECREMENT_CODE, block, dataBlock);
	}

	@Override
	public byte[] encode() {
		TLVPackage pack = ISOUtils.newTlvPackage();
		pack.append(0x01, new byte[] { (byte) block });
		// A null value block leaves tag 02 out and sends the block number alone.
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
