/*
 * Requests selected device parameters by tag and returns the answer as a nested TLV package.
 * encode lays the wanted tags end to end as 4-byte ints in one value. decode unpacks the outer
 * answer, then unpacks tag 0x01's value again as its own TLV list.
 */
package com.newland.me.cmd.device;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/**
 * Get device params (0x0107): request 01=the wanted tags, 4 bytes each; answer 01=the params as a
 * packed TLV list.
 */
public class GetDeviceParamsCommand extends DeviceCommand<GetDeviceParamsCommand.Response> {
	public static final int CODE = 0x0107;
	private final int[] tags;

	public GetDeviceParamsCommand(int... tags) {
		super(CODE);
		this.tags = tags;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		if (tags != null) {
			// Each tag takes a fixed 4-byte slot. For tags {0x1A, 0x2B} the value is 8 bytes, with
			// the second tag starting at offset 4. An empty varargs call sends a zero-length
			// value.
			byte[] v = new byte[tags.length * 4];
			for (int i = 0; i < tags.length; i++) {
				System.arraycopy(ISOUtils.intToBytes(tags[i], true), 0, v, i * 4, 4);
			}
			tlv.append(0x01, v);
		}
		return tlv.pack();
	}

	@Override
	public Response decode(byte[] data) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(data);
		TLVPackage params = ISOUtils.newTlvPackage();
		byte[] packed = tlv.getValue(0x01);
		// When tag 0x01 is missing, the response still holds an empty package rather than null, so
		// callers can query it without a null check.
		if (packed != null) {
			params.unpack(packed);
		}
		return new Response(params);
	}

	public static class Response extends CommandResponse {
		private final TLVPackage params;

		public Response(TLVPackage params) {
			this.params = params;
		}

		public TLVPackage getParams() {
			return params;
		}
	}
}
