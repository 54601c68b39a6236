/*
 * Three choices the swiper gets for filling out track data: none, 0 or F padding.
 */
package com.newland.mtype.module.common.swiper;

/**
 * How track data is padded to whole blocks before it is encrypted.
 */
public enum TrackSecurityPaddingType {
	NONE, PADDING_0, PADDING_F
}
