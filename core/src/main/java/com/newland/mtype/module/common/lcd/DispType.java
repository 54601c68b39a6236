/*
 * Mode set through LCD.setDisplayType and applied to later text.
 */
package com.newland.mtype.module.common.lcd;

/**
 * How text is shown: normal, or reversed (light on dark).
 */
public enum DispType {
	NORMAL, REVERSE
}
