/*
 * Shared helpers that turn command fields into tag-value entries and read them back, used by the
 * PIN, ME31 keyboard, MAC and track commands. The put methods skip null objects and arrays, so an
 * optional field simply leaves its tag out, while putInt and putByte always append. On the
 * decoding side, unpack and the getters give fixed fallbacks: an empty package for null data, -1
 * for a missing number and null for a missing string.
 */
package com.newland.me.command.pin;

import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;

import java.nio.charset.Charset;

/**
 * Field packing shared by the PIN pad commands. A working key is packed as its index byte,
 * followed by the encrypted key when the key is given from outside (isUsingOutWK).
 */
public final class TlvFields {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private TlvFields() {
	}

	public static void put(TLVPackage p, int tag, byte[] value) {
		if (value != null) {
			p.append(tag, value);
		}
	}

	public static void putString(TLVPackage p, int tag, String value) {
		if (value != null) {
			p.append(tag, value.getBytes(UTF8));
		}
	}

	public static void putInt(TLVPackage p, int tag, int value) {
		p.append(tag, ISOUtils.intToBytes(value, true));
	}

	/**
	 * Only the low eight bits survive the cast, so 0x1FF is sent as 0xFF and an ordinal above 255
	 * wraps.
	 */
	public static void putByte(TLVPackage p, int tag, int value) {
		p.append(tag, new byte[]{(byte) value});
	}

	public static void putEnum(TLVPackage p, int tag, Enum<?> value) {
		if (value != null) {
			putByte(p, tag, value.ordinal());
		}
	}

	/** One ordinal byte per element. */
	public static void putEnums(TLVPackage p, int tag, Enum<?>[] values) {
		if (values != null) {
			byte[] b = new byte[values.length];
			for (int i = 0; i < values.length; i++) {
				// A null array is skipped, but a null element inside a non-null array throws
				// NullPointerException on ordinal().
				b[i] = (byte) values[i].ordinal();
			}
			p.append(tag, b);
		}
	}

	public static void putKey(TLVPackage p, int tag, WorkingKey wk) {
		if (wk != null) {
			// The index is cut to one byte. With isUsingOutWK true and a 16-byte key at index 3,
			// the value is 17 bytes: 0x03 followed by the key. A null key leaves only the index
			// byte.
			byte[] index = new byte[]{(byte) wk.getIndex()};
			p.append(tag, wk.isUsingOutWK() && wk.getWk() != null ? ISOUtils.concat(index, wk.getWk()) : index);
		}
	}

	public static TLVPackage unpack(byte[] data) {
		TLVPackage p = ISOUtils.newTlvPackage();
		if (data != null) {
			p.unpack(data);
		}
		return p;
	}

	/** The big-endian value of a tag of one to four bytes; -1 when the tag is absent. */
	public static int getInt(TLVPackage p, int tag) {
		byte[] v = p.getValue(tag);
		return v == null ? -1 : ISOUtils.bytesToInt(v, 0, v.length, true);
	}

	public static String getString(TLVPackage p, int tag) {
		byte[] v = p.getValue(tag);
		return v == null ? null : new String(v, UTF8);
	}
}
