/*
 * Result type of SwipResult; its success constructor always sets SUCCESS.
 */
package com.newland.mtype.module.common.swiper;

/**
 * Outcome of an encrypted track read.
 */
public enum SwipResultType {
	SUCCESS, READ_FAILED
}
