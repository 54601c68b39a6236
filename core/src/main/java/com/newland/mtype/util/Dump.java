/*
 * Renders bytes as upper-case two-digit hex pairs separated by spaces, so {0x0A, 0xFF} gives "0A
 * FF", and renders null as the text null.
 */
package com.newland.mtype.util;

/**
 * Hex text of bytes for logs.
 */
public class Dump {
	public static String getHexDump(byte[] data) {
		if (data == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(data.length * 3);
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}
}
