/*
 * Commands send ordinals 0 to 2, so reordering these constants changes them.
 */
package com.newland.mtype.module.common.emv;

/**
 * The EMV kernel variant a command runs on; commands send its ordinal.
 */
public enum EmvAlgorithmType {
	GENERAL, CHINAUMS, FENVETIX
}
