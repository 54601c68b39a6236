/*
 * Values Printer.getStatus returns: ready, busy, out of paper or overheated.
 */
package com.newland.mtype.module.common.printer;

/**
 * State of the printer.
 */
public enum PrinterStatus {
	NORMAL, BUSY, OUT_OF_PAPER, OVERHEAT
}
