/*
 * Immutable line picture for LCD.draw, holding both end points as given.
 */
package com.newland.mtype.module.common.lcd;

/**
 * A straight line between two points.
 */
public class PicLine implements Picture {
	private final Point start;
	private final Point end;

	public PicLine(Point start, Point end) {
		this.start = start;
		this.end = end;
	}

	public Point getStart() {
		return start;
	}

	public Point getEnd() {
		return end;
	}
}
