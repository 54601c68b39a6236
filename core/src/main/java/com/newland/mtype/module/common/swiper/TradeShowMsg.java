/*
 * Two display choices for the prompt shown while the terminal waits for a card.
 */
package com.newland.mtype.module.common.swiper;

/**
 * How the trade message is shown while waiting for a card: in the default layout or as
 * full-screen custom text.
 */
public enum TradeShowMsg {
	DEFAULT_MSG, FULLSCREEN_MSG
}
