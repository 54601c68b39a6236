/*
 * Outcome returned by both LCD.loadMenu overloads.
 */
package com.newland.mtype.module.common.lcd;

/**
 * Whether the device took a menu tree.
 */
public enum LoadMenuResult {
	SUCCESS, FAILED
}
