/*
 * Each constant names one reader whose event interrupts PIN entry.
 */
package com.newland.mtype.module.common.cardreader;

/** Readers watched during PIN entry; a swipe or an inserted IC card ends the entry. */
public enum PeripheralMonitor {
    CHECK_TRACK, CHECK_ICCARD
}
