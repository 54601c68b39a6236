/*
 * init clears the buffer and settings, print sends text and waits within the timeout, and
 * getStatus reports one of the PrinterStatus values.
 */
package com.newland.mtype.module.common.printer;

import com.newland.mtype.Module;

import java.util.concurrent.TimeUnit;

/**
 * The receipt printer.
 */
public interface Printer extends Module {

	/** Clears the printer's buffer and settings. */
	void init();

	/** Prints the text, waiting up to the given time for the printer to finish. */
	void print(String text, long timeout, TimeUnit unit);

	PrinterStatus getStatus();
}
