/*
 * Sets one of the text colours. The colour is sent as a Color ordinal, and a selector byte chooses
 * which of the three colour settings it applies to.
 */
package com.newland.me.command.lcd;

import com.newland.mtype.module.common.lcd.Color;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/**
 * Set words colour (0x020E): request 01=colour, 02=which colour (0 normal words, 1 reversed words,
 * 2 reversed background); answer none.
 */
public class SetWordsColorCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x020E;
	private final Color color;
	private final byte which;

	public SetWordsColorCommand(Color color, byte which) {
		super(CODE);
		this.color = color;
		this.which = which;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		if (color != null) {
			tlv.append(0x01, new byte[]{(byte) color.ordinal()});
		}
		// The selector is always present and is sent as given, with no range check; only the
		// colour is left out when null.
		tlv.append(0x02, new byte[]{which});
		return tlv.pack();
	}

	@Override
	public CommandResponse decode(byte[] data) {
		return new CommandResponse();
	}
}
