/*
 * Queries battery state with an empty request, then turns the three answer tags into ints through
 * one helper. The helper reads a whole tag value, whatever its length, as a single number. So the
 * one-byte level and charge state go the same way as the four-byte voltage.
 */
package com.newland.me.cmd.device;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/**
 * Battery info (0x0104): request none; answer 01=level in percent, 02=charge state (0 not
 * charging, 1 charging, 2 full), 03=voltage in mV (4 bytes).
 */
public class GetBatteryInfoCommand extends DeviceCommand<GetBatteryInfoCommand.Response> {
	public static final int CODE = 0x0104;

	public GetBatteryInfoCommand() {
		super(CODE);
	}

	@Override
	public byte[] encode() {
		return new byte[0];
	}

	@Override
	public Response decode(byte[] data) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(data);
		return new Response(intValue(tlv, 0x01), intValue(tlv, 0x02), intValue(tlv, 0x03));
	}

	/**
	 * Uses the full value length, so a one-byte value 0x64 gives 100. A four-byte voltage is read
	 * with the same byte-order flag that intToBytes uses elsewhere.
	 */
	private static int intValue(TLVPackage tlv, int tag) {
		byte[] v = tlv.getValue(tag);
		return ISOUtils.bytesToInt(v, 0, v.length, true);
	}

	public static class Response extends CommandResponse {
		private final int level;
		private final int chargeState;
		private final int voltage;

		public Response(int level, int chargeState, int voltage) {
			this.level = level;
			this.chargeState = chargeState;
			this.voltage = voltage;
		}

		public int getLevel() {
			return level;
		}

		public int getChargeState() {
			return chargeState;
		}

		public int getVoltage() {
			return voltage;
		}
	}
}
