/*
 * Keyboard module with two styles of input: read returns a single key code directly, while
 * readAmt, readString, readNumber and readPwd show a prompt and deliver the entered value through
 * a listener as a KeyBoardReadingEvent. Prompt lengths are bounded by the min and max arguments,
 * and the wait by the timeout with its unit.
 */
package com.newland.mtype.module.common.keyboard;

import com.newland.mtype.Module;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.lcd.DispType;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

/**
 * The device's keys: single key reads and prompted input, the latter reported to a listener.
 */
public interface KeyBoard extends Module {
	/**
	 * Unlike the two-argument form, this read takes no timeout.
	 */
	byte read();

	/** Waits for one key press and returns its code. */
	byte read(long timeout, TimeUnit timeoutUnit);

	/**
	 * Takes a bare long with no TimeUnit, unlike the other waits.
	 */
	InputStream getInputStream(long timeout);

	void readAmt(DispType dispType, String amtTitle, String amtText, int minAmtLen, int maxAmtLen, long timeout,
			TimeUnit timeUnit, DeviceEventListener<KeyBoardReadingEvent<BigDecimal>> listener);

	void readString(DispType dispType, String prompt, String defaultVal, int minStringLen, int maxStringLen,
			long timeout, TimeUnit timeoutUnit, DeviceEventListener<KeyBoardReadingEvent<String>> listener);

	void readNumber(DispType dispType, String prompt, String defaultVal, int minStringLen, int maxStringLen,
			long timeout, TimeUnit timeoutUnit, DeviceEventListener<KeyBoardReadingEvent<BigDecimal>> listener);

	void readPwd(DispType dispType, String prompt, String defaultVal, int minStringLen, int maxStringLen,
			long timeout, TimeUnit timeoutUnit, DeviceEventListener<KeyBoardReadingEvent<String>> listener);

	/** Cancels the latest prompted input still running. */
	void cancelLastReading();
}
