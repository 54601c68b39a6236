/*
 * Colours taken by the LCD text setters and by IndicatorLight.operateLight.
 */
package com.newland.mtype.module.common.lcd;

/**
 * Colours of screen text and indicator lights.
 */
public enum Color {
	BLACK, WHITE, RED, GREEN, BLUE, YELLOW
}
