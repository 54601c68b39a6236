/*
 * Sends one mode byte and reads back the mode the device reports. Callers holding a
 * CommunicationMode turn it into the byte with modeByte, which uses the enum ordinal, so the
 * constant order must match the device.
 */
package com.newland.me.a.m;

import com.newland.mtype.module.common.security.CommunicationMode;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** Set communication mode (0x0C09): request 01=mode; answer 01=mode now set. */
public class SetCommunicationModeCommand extends DeviceCommand<SetCommunicationModeCommand.Response> {
	public static final int CODE = 0x0C09;
	private final byte mode;

	public SetCommunicationModeCommand(byte mode) {
		super(CODE);
		this.mode = mode;
	}

	/** The mode byte sent for a communication mode. */
	public static byte modeByte(CommunicationMode mode) {
		// The ordinal is cut to one byte; for example, ordinal 2 is sent as 0x02.
		return (byte) mode.ordinal();
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.append(0x01, new byte[] { mode });
		return tlv.pack();
	}

	@Override
	public Response decode(byte[] data) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(data);
		// Tag 01 must be present and non-empty. Only its first byte is kept, and it is returned
		// raw rather than mapped back to CommunicationMode.
		return new Response(tlv.getValue(0x01)[0]);
	}

	public static class Response extends CommandResponse {
		private final byte mode;

		public Response(byte mode) {
			this.mode = mode;
		}

		public byte getMode() {
			return mode;
		}
	}
}
