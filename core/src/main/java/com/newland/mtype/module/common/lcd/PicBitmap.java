/*
 * Immutable bitmap picture for LCD.draw, placed by its top left corner.
 */
package com.newland.mtype.module.common.lcd;

/**
 * A one-bit bitmap: rows of width pixels, eight pixels a byte, most significant bit leftmost.
 */
public class PicBitmap implements Picture {
	private final Point position;
	private final int width;
	private final int height;
	/**
	 * At eight pixels a byte, a 16 by 8 bitmap needs 16 bytes. The array reference is kept as
	 * given, not copied.
	 */
	private final byte[] data;

	public PicBitmap(Point position, int width, int height, byte[] data) {
		this.position = position;
		this.width = width;
		this.height = height;
		this.data = data;
	}

	/** The top left corner. */
	public Point getPosition() {
		return position;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public byte[] getData() {
		return data;
	}
}
