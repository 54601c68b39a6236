/*
 * Sends the slot and card type to the device and ignores the answer, using the same two-field TLV
 * layout as power on through CmdPowerOn.packSlot.
 */
package com.newland.me.command.iccard;

import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.module.common.iccard.ICCardType;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/** Set IC card type (0x0501): request 01=slot, 02=card type; answer none. */
public class CmdSetICCardType extends DeviceCommand<CommandResponse> {
	public static final int CODE = 0x0501;
	private final ICCardSlot slot;
	private final ICCardType cardType;

	public CmdSetICCardType(ICCardSlot slot, ICCardType cardType) {
		super(CODE);
		this.slot = slot;
		this.cardType = cardType;
	}

	@Override
	public byte[] encode() {
		// A null slot or card type is left out of the request, not rejected.
		return CmdPowerOn.packSlot(slot, cardType, null);
	}

	@Override
	public CommandResponse decode(byte[] data) {
		// The answer bytes are never read; an empty response object is always returned.
		return new CommandResponse();
	}
}
