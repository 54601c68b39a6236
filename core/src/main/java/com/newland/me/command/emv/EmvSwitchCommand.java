/*
 * Builds the request that ends the kernel's EMV flow. It always carries the switch flag and
 * carries the algorithm type only when one is given. The device reply is discarded and an empty
 * CommandResponse is returned.
 */
package com.newland.me.command.emv;

import com.newland.mtype.module.common.emv.EmvAlgorithmType;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/**
 * Ends the EMV flow on the kernel (0x0A06): request 01=algorithmType(1) 02=emvSwitch(1, 0/1); answer none.
 */
public class EmvSwitchCommand extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x0A06;
	private final EmvAlgorithmType algorithmType;
	private final boolean emvSwitch;

	public EmvSwitchCommand(EmvAlgorithmType algorithmType, boolean emvSwitch) {
		super(CODE);
		this.algorithmType = algorithmType;
		this.emvSwitch = emvSwitch;
	}

	@Override
	public byte[] encode() {
		TLVPackage p = ISOUtils.newTlvPackage();
		if (algorithmType != null) {
			p.append(0x01, new byte[]{(byte) algorithmType.ordinal()});
		}
		// Field 02 is always sent: true becomes 1 and false becomes 0.
		p.append(0x02, new byte[]{(byte) (emvSwitch ? 1 : 0)});
		return p.pack();
	}

	@Override
	public CommandResponse decode(byte[] data) {
		// The reply bytes are not read.
		return new CommandResponse();
	}
}
