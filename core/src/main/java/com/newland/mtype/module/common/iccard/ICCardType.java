/*
 * Passed together with the slot to every ICCardModule operation.
 */
package com.newland.mtype.module.common.iccard;

/**
 * The kind of card in a slot: a CPU card or one of the memory card families.
 */
public enum ICCardType {
	CPUCARD, AT24CXX, SLE44X2, SLE44X8
}
