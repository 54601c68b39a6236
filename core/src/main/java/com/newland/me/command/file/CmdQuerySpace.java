/*
 * Queries the device's file space. encode sends an empty body, and decode reads the total and used
 * byte counts into a Result.
 */
package com.newland.me.command.file;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** Query file space (0x0603): request none; answer 01=total bytes, 02=used bytes (4 bytes each). */
public class CmdQuerySpace extends DeviceCommand<CmdQuerySpace.Result> {
	public static final int CODE = 0x0603;

	public CmdQuerySpace() {
		super(CODE);
	}

	@Override
	public byte[] encode() {
		// The command takes no parameters, so the body is a plain empty array, not a packed TLV.
		return new byte[0];
	}

	@Override
	public Result decode(byte[] data) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(data);
		byte[] total = tlv.getValue(0x01);
		byte[] used = tlv.getValue(0x02);
		// Each value is converted over its full received length, not a fixed 4 bytes.
		return new Result(ISOUtils.bytesToInt(total, 0, total.length, true),
				ISOUtils.bytesToInt(used, 0, used.length, true));
	}

	public static class Result extends CommandResponse {
		private final int totalSpace;
		private final int usedSpace;

		public Result(int totalSpace, int usedSpace) {
			this.totalSpace = totalSpace;
			this.usedSpace = usedSpace;
		}

		public int getTotalSpace() {
			return totalSpace;
		}

		public int getUsedSpace() {
			return usedSpace;
		}
	}
}
