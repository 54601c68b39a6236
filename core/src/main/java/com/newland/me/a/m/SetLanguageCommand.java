/*
 * Builds the request for command 0x0C0A, which sends a language string under tag 0x01. A null
 * language gives an empty package. decode drops the answer bytes and returns a bare
 * CommandResponse.
 */
package com.newland.me.a.m;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

import java.nio.charset.StandardCharsets;

/** Set language (0x0C0A): request 01=language (UTF-8); answer none. */
public class SetLanguageCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x0C0A;
	private final String language;

	public SetLanguageCommand(String language) {
		super(CODE);
		this.language = language;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		if (language != null) {
			// The value is encoded as UTF-8, unlike the ASCII CSN, so non-ASCII language names
			// keep their characters.
			tlv.append(0x01, language.getBytes(StandardCharsets.UTF_8));
		}
		return tlv.pack();
	}

	@Override
	public CommandResponse decode(byte[] data) {
		return new CommandResponse();
	}
}
