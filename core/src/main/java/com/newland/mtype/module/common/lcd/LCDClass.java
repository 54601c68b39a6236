/*
 * Screen kind reported by LCD.getLCDClass: monochrome or colour.
 */
package com.newland.mtype.module.common.lcd;

/**
 * The kind of screen.
 */
public enum LCDClass {
	MONOCHROME, COLOR
}
