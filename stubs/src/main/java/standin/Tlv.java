/*
 * Stand-in (test double): the simulated terminal's own TLV reader and writer for the fields of
 * the SDK's command frames.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class Tlv {
	private final Map<Integer, byte[]> items = new LinkedHashMap<Integer, byte[]>();

	public static Tlv parse(byte[] data) {
		Tlv t = new Tlv();
		int i = 0;
		while (i < data.length) {
			int tag = data[i] & 0xFF;
			if ((tag & 0x1F) == 0x1F) {
				do {
					i++;
					tag = (tag << 8) | (data[i] & 0xFF);
				} while ((data[i] & 0x80) != 0);
			}
			i++;
			int len = data[i++] & 0xFF;
			if (len > 0x80) {
				int n = len & 0x7F;
				len = 0;
				for (int k = 0; k < n; k++) {
					len = (len << 8) | (data[i++] & 0xFF);
				}
			}
			byte[] v = new byte[len];
			System.arraycopy(data, i, v, 0, len);
			t.items.put(tag, v);
			i += len;
		}
		return t;
	}

	public byte[] get(int tag) {
		return items.get(tag);
	}

	public java.util.Set<Integer> tags() {
		return items.keySet();
	}

	public boolean has(int tag) {
		return items.containsKey(tag);
	}

	public int getInt(int tag) {
		byte[] v = items.get(tag);
		int r = 0;
		for (byte b : v) {
			r = (r << 8) | (b & 0xFF);
		}
		return r;
	}

	public String getString(int tag) {
		byte[] v = items.get(tag);
		return v == null ? null : new String(v, java.nio.charset.StandardCharsets.UTF_8);
	}

	/** Adds (or replaces) every item of the other list. */
	public Tlv putAll(Tlv other) {
		items.putAll(other.items);
		return this;
	}

	public Tlv put(int tag, byte[] value) {
		items.put(tag, value);
		return this;
	}

	public Tlv put(int tag, int value, int bytes) {
		byte[] v = new byte[bytes];
		for (int i = 0; i < bytes; i++) {
			v[bytes - 1 - i] = (byte) (value >> (8 * i));
		}
		return put(tag, v);
	}

	public Tlv put(int tag, String value) {
		return put(tag, value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	public byte[] pack() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<Integer, byte[]> e : items.entrySet()) {
			int tag = e.getKey();
			if (tag > 0xFFFF) {
				out.write(tag >> 16);
			}
			if (tag > 0xFF) {
				out.write(tag >> 8);
			}
			out.write(tag);
			int len = e.getValue().length;
			if (len > 0xFF) {
				out.write(0x82);
				out.write(len >> 8);
			} else if (len > 0x7F) {
				out.write(0x81);
			}
			out.write(len);
			out.write(e.getValue(), 0, len);
		}
		return out.toByteArray();
	}
}
