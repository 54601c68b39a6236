/*
 * Keeps TLV items keyed by tag in insertion order, packs them into one byte string and reads such
 * a string back into the same map. A tag is held once, so a repeated tag keeps its first position
 * with the last value.
 */
package com.newland.mtype.tlv;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ordered list of BER-TLV items (tags of one to three bytes, BER lengths).
 */
public class TLVPackage {
	private final Map<Integer, byte[]> items = new LinkedHashMap<Integer, byte[]>();

	/** Adds or replaces the value of a tag. */
	public void append(int tag, byte[] value) {
		items.put(tag, value);
	}

	public byte[] getValue(int tag) {
		return items.get(tag);
	}

	public byte[] pack() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<Integer, byte[]> e : items.entrySet()) {
			int tag = e.getKey();
			// Tag bytes go out most significant first, skipping leading zero bytes: tag 0x9F02
			// writes 9F 02.
			if (tag > 0xFFFF) {
				out.write(tag >> 16);
			}
			if (tag > 0xFF) {
				out.write(tag >> 8);
			}
			out.write(tag);
			byte[] v = e.getValue();
			int len = v.length;
			// Lengths up to 127 take one byte, up to 255 take 81 and the byte, and longer ones
			// take 82 and two bytes; 300 writes 82 01 2C.
			if (len > 0xFF) {
				out.write(0x82);
				out.write(len >> 8);
			} else if (len > 0x7F) {
				out.write(0x81);
			}
			out.write(len);
			out.write(v, 0, len);
		}
		return out.toByteArray();
	}

	/** Reads the items of a packed list, adding them to this package. */
	public void unpack(byte[] data) {
		int i = 0;
		while (i < data.length) {
			int tag = data[i] & 0xFF;
			// Low five bits all set mark a multi-byte tag; further bytes join while their top bit
			// is set.
			if ((tag & 0x1F) == 0x1F) {
				do {
					i++;
					tag = (tag << 8) | (data[i] & 0xFF);
				} while ((data[i] & 0x80) != 0);
			}
			i++;
			int len = data[i++] & 0xFF;
			// A length byte above 0x80 gives the count of length bytes that follow, so 81 C8 reads
			// as 200.
			if (len > 0x80) {
				int n = len & 0x7F;
				len = 0;
				for (int k = 0; k < n; k++) {
					len = (len << 8) | (data[i++] & 0xFF);
				}
			}
			byte[] v = new byte[len];
			System.arraycopy(data, i, v, 0, len);
			items.put(tag, v);
			i += len;
		}
	}
}
