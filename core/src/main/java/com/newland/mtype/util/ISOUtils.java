/*
 * Static helpers for byte work: hex text to and from bytes, fixed-width integer packing in either
 * byte order, decimal digits packed two per byte, array joining, and factories for TLV and EMV
 * packagers.
 */
package com.newland.mtype.util;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtypex.iso.emv.packager.EmvPackager;

/**
 * Byte, hex and BCD conversions.
 */
public class ISOUtils {

	public static TLVPackage newTlvPackage() {
		return new TLVPackage();
	}

	public static EmvPackager newEmvPackager() {
		return new EmvPackager();
	}

	/**
	 * Null gives null rather than an exception; otherwise two upper-case digits per byte with no
	 * separator.
	 */
	public static String hexString(byte[] b) {
		if (b == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xFF));
		}
		return sb.toString();
	}

	public static byte[] hex2byte(String s) {
		// An odd-length string gets a leading 0, so "ABC" becomes 0A BC.
		if (s.length() % 2 != 0) {
			s = "0" + s;
		}
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}

	public static byte[] concat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** The value in len bytes, most significant first when bigEndian. */
	public static byte[] packIntToBytes(int value, int len, boolean bigEndian) {
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++) {
			// Byte i holds bits 8i upward, and in big-endian order it lands at the far end: 0x1234
			// in two bytes gives 12 34, otherwise 34 12.
			byte v = (byte) (value >> (8 * i));
			b[bigEndian ? len - 1 - i : i] = v;
		}
		return b;
	}

	/** The value's four bytes. */
	public static byte[] intToBytes(int value, boolean bigEndian) {
		return packIntToBytes(value, 4, bigEndian);
	}

	public static int bytesToInt(byte[] b, int off, int len, boolean bigEndian) {
		int v = 0;
		for (int i = 0; i < len; i++) {
			// Each byte is shifted in from the left, so more than four bytes keep only the last
			// four read.
			v = (v << 8) | (b[off + (bigEndian ? i : len - 1 - i)] & 0xFF);
		}
		return v;
	}

	/** The value as len decimal digits in BCD, padded on the left when padLeft. */
	public static byte[] intToBCD(int value, int len, boolean padLeft) {
		// With len 4, 123 becomes "0123" (01 23) or "1230" (12 30); len counts digits, not bytes.
		String digits = Integer.toString(value);
		while (digits.length() < len) {
			digits = padLeft ? "0" + digits : digits + "0";
		}
		return hex2byte(digits);
	}
}
