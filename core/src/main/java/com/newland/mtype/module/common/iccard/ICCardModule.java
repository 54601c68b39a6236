/*
 * Contact card module: a card in a slot is typed and powered on, exchanges APDUs through call, and
 * is then powered off. Every operation names both the slot and the card type.
 */
package com.newland.mtype.module.common.iccard;

import com.newland.mtype.Module;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The contact IC card slots.
 */
public interface ICCardModule extends Module {
	void setICCardType(ICCardSlot slotNo, ICCardType cardType);

	Map<ICCardSlot, ICCardSlotState> checkSlotsState();

	/** Powers the card on and returns its ATR. */
	byte[] powerOn(ICCardSlot slotNo, ICCardType cardType);

	void powerOff(ICCardSlot slotNo, ICCardType cardType);

	/** Sends an APDU to the card and returns its answer, status word included. */
	byte[] call(ICCardSlot slotNo, ICCardType cardType, byte[] dataIn, long timeout, TimeUnit timeUnit);
}
