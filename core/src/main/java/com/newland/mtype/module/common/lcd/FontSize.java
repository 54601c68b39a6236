/*
 * Immutable pixel size of one font character, as LCD.getFontSize returns it; both values are set
 * once by the constructor.
 */
package com.newland.mtype.module.common.lcd;

/**
 * The size of one character of the screen font, in pixels.
 */
public class FontSize {
	private final int width;
	private final int height;

	public FontSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
