/*
 * Result code of ReadSwiperResult: the read worked or failed.
 */
package com.newland.mtype.module.common.swiper;

/**
 * Outcome of a track read.
 */
public enum SwipRespCode {
	SUCCESS, READ_FAILED
}
