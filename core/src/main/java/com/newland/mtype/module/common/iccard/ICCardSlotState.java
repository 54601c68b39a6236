/*
 * States run from empty, to inserted, to powered on after powerOn.
 */
package com.newland.mtype.module.common.iccard;

/**
 * What a slot holds.
 */
public enum ICCardSlotState {
	NO_CARD, CARD_INSERTED, CARD_POWERED_ON
}
