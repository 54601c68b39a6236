/*
 * Asks the device to delete a named file. The request holds only the UTF-8 name, and the reply is
 * ignored.
 */
package com.newland.me.command.file;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

import java.nio.charset.StandardCharsets;

/** Delete file (0x0601): request 01=file name; answer none. */
public class CmdDelete extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x0601;
	private final String filename;

	public CmdDelete(String filename) {
		super(CODE);
		this.filename = filename;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		// A null name leaves field 01 out entirely.
		if (filename != null) {
			tlv.append(0x01, filename.getBytes(StandardCharsets.UTF_8));
		}
		return tlv.pack();
	}

	@Override
	public CommandResponse decode(byte[] data) {
		// The reply bytes are not inspected.
		return new CommandResponse();
	}
}
