/*
 * Set through LCD.setFlushType; with MANUAL, nothing drawn shows until flush.
 */
package com.newland.mtype.module.common.lcd;

/**
 * When drawing reaches the screen: at once, or at the next {@link LCD#flush()}.
 */
public enum FlushType {
	AUTO, MANUAL
}
