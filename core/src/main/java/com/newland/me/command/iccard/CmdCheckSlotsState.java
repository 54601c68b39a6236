/*
 * Reads the state of every IC card slot. Field 01 of the reply holds pairs of a slot byte and a
 * state byte, which are decoded into a map.
 */
package com.newland.me.command.iccard;

import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.module.common.iccard.ICCardSlotState;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

import java.util.LinkedHashMap;
import java.util.Map;

/** Check IC card slots (0x0502): request none; answer 01=pairs of slot byte and state byte. */
public class CmdCheckSlotsState extends DeviceCommand<CmdCheckSlotsState.Result> {
	public static final int CODE = 0x0502;

	public CmdCheckSlotsState() {
		super(CODE);
	}

	@Override
	public byte[] encode() {
		return new byte[0];
	}

	@Override
	public Result decode(byte[] data) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(data);
		byte[] pairs = tlv.getValue(0x01);
		// LinkedHashMap keeps the slots in the order the device listed them.
		Map<ICCardSlot, ICCardSlotState> states = new LinkedHashMap<ICCardSlot, ICCardSlotState>();
		// The loop stops at the last full pair, so a 5-byte field gives two entries and its last
		// byte is dropped. A missing field gives an empty map.
		for (int i = 0; pairs != null && i + 1 < pairs.length; i += 2) {
			// Both bytes are read unsigned and used as enum positions, so both enums must stay in
			// the device's order. A repeated slot keeps its latest state.
			states.put(ICCardSlot.values()[pairs[i] & 0xFF], ICCardSlotState.values()[pairs[i + 1] & 0xFF]);
		}
		return new Result(states);
	}

	public static class Result extends CommandResponse {
		private final Map<ICCardSlot, ICCardSlotState> slotStates;

		public Result(Map<ICCardSlot, ICCardSlotState> slotStates) {
			this.slotStates = slotStates;
		}

		public Map<ICCardSlot, ICCardSlotState> getSlotStates() {
			return slotStates;
		}
	}
}
