/*
 * Wraps ISOUtils.intToBytes with the byte-order flag fixed to true; 258 becomes 00 00 01 02.
 */
package com.newland.me.command.codec;

import com.newland.mtype.util.ISOUtils;

/**
 * Encodes an int as four big-endian bytes.
 */
public class IntegerEncoder {
	public byte[] encode(int value) {
		return ISOUtils.intToBytes(value, true);
	}
}
