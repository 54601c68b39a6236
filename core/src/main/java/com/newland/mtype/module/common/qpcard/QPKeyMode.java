/*
 * Key argument of the QPCardModule store, load and authenticate calls.
 */
package com.newland.mtype.module.common.qpcard;

/**
 * Which of a Mifare sector's two keys is meant.
 */
public enum QPKeyMode {
	KEY_A, KEY_B
}
