/*
 * Renames a device file from oldName to newName. Both names are sent as UTF-8, and the reply is
 * ignored.
 */
package com.newland.me.command.file;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

import java.nio.charset.StandardCharsets;

/** Rename file (0x0604): request 01=old name, 02=new name; answer none. */
public class CmdRename extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x0604;
	private final String oldName;
	private final String newName;

	public CmdRename(String oldName, String newName) {
		super(CODE);
		this.oldName = oldName;
		this.newName = newName;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		// Each name is left out when null, so field 02 can appear without field 01.
		if (oldName != null) {
			tlv.append(0x01, oldName.getBytes(StandardCharsets.UTF_8));
		}
		if (newName != null) {
			tlv.append(0x02, newName.getBytes(StandardCharsets.UTF_8));
		}
		return tlv.pack();
	}

	@Override
	public CommandResponse decode(byte[] data) {
		return new CommandResponse();
	}
}
