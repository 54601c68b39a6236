/*
 * Sends the algorithm, working key and data as tags 01 to 03 for a MAC on the external pad, then
 * keeps only tag 01 of the answer as the MAC.
 */
package com.newland.me.command.pin;

import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** External PIN pad MAC (0x0814): request 01=macAlgorithm 02=workingKey 03=data; answer 01=mac. */
public class CmdCalcMac extends DeviceCommand<CmdCalcMac.Result> {
	public static final int CODE = 0x0814;
	private final MacAlgorithm algorithm;
	private final WorkingKey workingKey;
	private final byte[] data;

	public CmdCalcMac(MacAlgorithm algorithm, WorkingKey workingKey, byte[] data) {
		super(CODE);
		this.algorithm = algorithm;
		this.workingKey = workingKey;
		this.data = data;
	}

	@Override
	public byte[] encode() {
		TLVPackage p = ISOUtils.newTlvPackage();
		TlvFields.putEnum(p, 0x01, algorithm);
		TlvFields.putKey(p, 0x02, workingKey);
		TlvFields.put(p, 0x03, data);
		return p.pack();
	}

	@Override
	public Result decode(byte[] data) {
		// Any tags other than 01 in the answer are not kept.
		return new Result(TlvFields.unpack(data).getValue(0x01));
	}

	public static class Result extends CommandResponse {
		private final byte[] mac;

		Result(byte[] mac) {
			this.mac = mac;
		}

		public byte[] getMac() {
			return mac;
		}
	}
}
