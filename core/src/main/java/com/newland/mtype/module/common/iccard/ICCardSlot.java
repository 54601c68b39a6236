/*
 * Two slots of each kind; every ICCardModule operation names one.
 */
package com.newland.mtype.module.common.iccard;

/**
 * The card slots: user card slots and secure access module slots.
 */
public enum ICCardSlot {
	IC1, IC2, SAM1, SAM2
}
