package com.newland.mtype.module.common.lcd;

/**
 * Something {@link LCD#draw(Picture)} draws.
 */
public interface Picture {
}
