/*
 * Drives one step of an application update. Each request names the step and may carry an image
 * chunk, and each answer reports the device's step, a response code and a SHA-1 of what it
 * received. The slice constructor copies the chunk out of a larger image, so the command keeps its
 * own array. Both enums travel as their ordinal in one byte.
 */
package com.newland.me.cmd.device;

import com.newland.mtype.UpdateAppRespCode;
import com.newland.mtype.UpdateAppState;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

import java.util.Arrays;

/**
 * Update app (0x010B): request 01=step (UpdateAppState), 02=image chunk (left out when none);
 * answer 01=step, 02=response code (UpdateAppRespCode), 03=SHA-1 of the chunk received.
 */
public class UpdateAppCommand extends DeviceCommand<UpdateAppCommand.Response> {
	public static final int CODE = 0x010B;
	private final UpdateAppState state;
	private final byte[] content;

	/** Sends length bytes of data from offset; data null sends no chunk. */
	public UpdateAppCommand(UpdateAppState state, byte[] data, int offset, int length) {
		// copyOfRange copies the slice. If offset plus length runs past the array end, the copy is
		// padded with zero bytes. For a 1000-byte image with offset 512 and length 512, the last
		// 24 bytes are zeros. An offset beyond the array end throws.
		this(state, data == null ? null : Arrays.copyOfRange(data, offset, offset + length));
	}

	public UpdateAppCommand(UpdateAppState state, byte[] content) {
		super(CODE);
		this.state = state;
		this.content = content;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		if (state != null) {
			// The ordinal is the wire value, so reordering UpdateAppState constants changes what
			// the device receives.
			tlv.append(0x01, new byte[]{(byte) state.ordinal()});
		}
		if (content != null) {
			tlv.append(0x02, content);
		}
		return tlv.pack();
	}

	@Override
	public Response decode(byte[] data) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(data);
		// Both bytes are masked to 0..255 and used as enum indexes. A value past the last constant
		// throws ArrayIndexOutOfBoundsException instead of returning a response.
		return new Response(UpdateAppState.values()[tlv.getValue(0x01)[0] & 0xFF],
				UpdateAppRespCode.values()[tlv.getValue(0x02)[0] & 0xFF], tlv.getValue(0x03));
	}

	public static class Response extends CommandResponse {
		private final UpdateAppState state;
		private final UpdateAppRespCode respCode;
		private final byte[] sha1;

		public Response(UpdateAppState state, UpdateAppRespCode respCode, byte[] sha1) {
			this.state = state;
			this.respCode = respCode;
			this.sha1 = sha1;
		}

		public UpdateAppState getState() {
			return state;
		}

		public UpdateAppRespCode getRespCode() {
			return respCode;
		}

		public byte[] getSha1() {
			return sha1;
		}
	}
}
