/*
 * Names the track a swipe read asks the swiper for: the first, second or third.
 */
package com.newland.mtype.module.common.swiper;

/**
 * A track the swiper is asked to read.
 */
public enum SwiperReadModel {
	READ_FIRST_TRACK, READ_SECOND_TRACK, READ_THIRD_TRACK
}
