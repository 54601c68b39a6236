/*
 * Builds the request for command 0x0C08, which carries a CSN string to the device. A null CSN
 * leaves tag 0x01 out, so the body is an empty TLV package. The answer bytes are never read.
 */
package com.newland.me.a.m;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

import java.nio.charset.StandardCharsets;

/** Set CSN (0x0C08): request 01=CSN (ASCII); answer none. */
public class SetCsnCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x0C08;
	private final String csn;

	public SetCsnCommand(String csn) {
		super(CODE);
		this.csn = csn;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		// The CSN goes as US-ASCII, so any non-ASCII character is replaced on encoding rather than
		// rejected.
		if (csn != null) {
			tlv.append(0x01, csn.getBytes(StandardCharsets.US_ASCII));
		}
		return tlv.pack();
	}

	@Override
	public CommandResponse decode(byte[] data) {
		return new CommandResponse();
	}
}
