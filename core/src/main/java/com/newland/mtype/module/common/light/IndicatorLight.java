/*
 * getSupportedLight gives the light names, and operateLight takes one of those names.
 */
package com.newland.mtype.module.common.light;

import com.newland.mtype.Module;
import com.newland.mtype.module.common.lcd.Color;

/**
 * The device's indicator lights.
 */
public interface IndicatorLight extends Module {
	/**
	 * Declared to throw UnsupportedOperationException when the device cannot list its lights.
	 */
	String[] getSupportedLight() throws UnsupportedOperationException;

	/**
	 * Lights the named light in the colour, blinking with the period, for the given milliseconds.
	 */
	void operateLight(String lightName, int period, Color color, int timeToLastMillis);
}
