/*
 * Waits for one key press on the device, sending the timeout and reading the key code back.
 */
package com.newland.me.command.keyboard;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** Read key (0x0401): request 01=timeout in ms (4 bytes); answer 01=key code. */
public class CmdReadKey extends DeviceCommand<CmdReadKey.Result> {
	public static final int CODE = 0x0401;
	private final int timeoutMillis;

	public CmdReadKey(int timeoutMillis) {
		super(CODE);
		this.timeoutMillis = timeoutMillis;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		// The timeout is sent as four bytes, in milliseconds.
		tlv.append(0x01, ISOUtils.intToBytes(timeoutMillis, true));
		return tlv.pack();
	}

	@Override
	public Result decode(byte[] data) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(data);
		byte[] key = tlv.getValue(0x01);
		// Tag 01 must be present in the answer, since its length is read. All of its bytes form
		// the key code, so the two bytes 01 02 give 258.
		return new Result(ISOUtils.bytesToInt(key, 0, key.length, true));
	}

	public static class Result extends CommandResponse {
		private final int keyCode;

		public Result(int keyCode) {
			this.keyCode = keyCode;
		}

		public int getKeyCode() {
			return keyCode;
		}
	}
}
