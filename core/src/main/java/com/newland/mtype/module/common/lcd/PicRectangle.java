/*
 * Immutable outline picture for LCD.draw. The constructor does not check that leftTop actually
 * lies above and left of rightBottom.
 */
package com.newland.mtype.module.common.lcd;

/**
 * A rectangle outline given by two opposite corners.
 */
public class PicRectangle implements Picture {
	private final Point leftTop;
	private final Point rightBottom;

	public PicRectangle(Point leftTop, Point rightBottom) {
		this.leftTop = leftTop;
		this.rightBottom = rightBottom;
	}

	public Point getLeftTop() {
		return leftTop;
	}

	public Point getRightBottom() {
		return rightBottom;
	}
}
