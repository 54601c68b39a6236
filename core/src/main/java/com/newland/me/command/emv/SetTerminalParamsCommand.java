/*
 * Sends the terminal configuration to the kernel, with the algorithm type when one is given. The
 * configuration is packed as EMV TLV under field 02. The reply is ignored.
 */
package com.newland.me.command.emv;

import com.newland.mtype.module.common.emv.EmvAlgorithmType;
import com.newland.mtype.module.common.emv.TerminalConfig;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/**
 * Terminal parameters (0x0A03): request 01=algorithmType(1) 02=parameters (EMV TLV of TerminalConfig);
 * answer none.
 */
public class SetTerminalParamsCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x0A03;
	private final EmvAlgorithmType algorithmType;
	private final TerminalConfig terminalConfig;

	public SetTerminalParamsCommand(EmvAlgorithmType algorithmType, TerminalConfig terminalConfig) {
		super(CODE);
		this.algorithmType = algorithmType;
		this.terminalConfig = terminalConfig;
	}

	@Override
	public byte[] encode() {
		TLVPackage p = ISOUtils.newTlvPackage();
		if (algorithmType != null) {
			p.append(0x01, new byte[]{(byte) algorithmType.ordinal()});
		}
		// Field 02 is always written, unlike field 01.
		p.append(0x02, ISOUtils.newEmvPackager().pack(terminalConfig));
		return p.pack();
	}

	@Override
	public CommandResponse decode(byte[] data) {
		// Any reply bytes are discarded.
		return new CommandResponse();
	}
}
