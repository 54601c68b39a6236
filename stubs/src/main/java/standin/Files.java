/*
 * Stand-in (test double): the simulated terminal's file store of TOTAL bytes, holding record
 * files: fixed-length records, each file set up for a number of records with a key (offset and
 * length) that must be unique. A record is found by the bytes at an offset: key content and mask
 * are hex, and the record matches where (byte & mask) == (content & mask).
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

public class Files {
	public static final int TOTAL = 64 * 1024;
	private final Map<String, Records> files = new HashMap<String, Records>();

	private static final class Records {
		final int length, capacity, keyOffset, keyLength;
		final List<byte[]> list = new ArrayList<byte[]>();

		Records(Tlv r) {
			length = r.getInt(2);
			capacity = r.getInt(3);
			keyOffset = r.getInt(4);
			keyLength = r.getInt(5);
		}

		byte[] key(byte[] record) {
			return Arrays.copyOfRange(record, keyOffset, keyOffset + keyLength);
		}

		/** The record whose key (at the request's offset, mask and content) matches, or null. */
		byte[] find(Tlv r) {
			int offset = r.getInt(2);
			byte[] content = HexFormat.of().parseHex(r.getString(4));
			byte[] mask = r.has(3) ? HexFormat.of().parseHex(r.getString(3)) : null;
			for (byte[] rec : list) {
				boolean match = offset + content.length <= length;
				for (int i = 0; match && i < content.length; i++) {
					int m = mask == null || i >= mask.length ? 0xFF : mask[i];
					match = ((rec[offset + i] ^ content[i]) & m) == 0;
				}
				if (match) {
					return rec;
				}
			}
			return null;
		}
	}

	Files(Terminal t) {
		t.handle(0x0601, r -> {
			if (files.remove(r.getString(1)) == null) {
				throw new Terminal.Failure("E1");
			}
			return new Tlv();
		});
		t.handle(0x0602, r -> new Tlv().put(1, files.containsKey(r.getString(1)) ? 1 : 0, 1));
		t.handle(0x0603, r -> new Tlv().put(1, TOTAL, 4).put(2, used(), 4));
		t.handle(0x0604, r -> {
			if (!files.containsKey(r.getString(1)) || files.containsKey(r.getString(2))) {
				throw new Terminal.Failure("E1");
			}
			files.put(r.getString(2), files.remove(r.getString(1)));
			return new Tlv();
		});
		t.handle(0x0605, r -> {
			Records old = files.remove(r.getString(1));
			Records f = new Records(r);
			boolean ok = f.length > 0 && f.capacity > 0 && f.keyOffset + f.keyLength <= f.length
					&& used() + f.length * f.capacity <= TOTAL;
			if (ok || old != null) {
				files.put(r.getString(1), ok ? f : old);
			}
			return result(ok);
		});
		t.handle(0x0606, r -> new Tlv().put(1, file(r).list.size(), 4));
		t.handle(0x0607, r -> {
			Records f = files.get(r.getString(1));
			byte[] rec = f == null || r.get(2).length > f.length ? null : Arrays.copyOf(r.get(2), f.length);
			for (int i = 0; rec != null && i < f.list.size(); i++) {
				if (Arrays.equals(f.key(f.list.get(i)), f.key(rec))) {
					rec = null;
				}
			}
			return result(rec != null && f.list.size() < f.capacity && f.list.add(rec));
		});
		t.handle(0x0608, r -> {
			Records f = file(r);
			byte[] old = f.find(r);
			if (old == null || r.get(5).length > f.length) {
				return result(false);
			}
			f.list.set(f.list.indexOf(old), Arrays.copyOf(r.get(5), f.length));
			return result(true);
		});
		t.handle(0x0609, r -> {
			byte[] rec = file(r).find(r);
			return rec == null ? new Tlv() : new Tlv().put(1, rec);
		});
	}

	private Records file(Tlv r) throws Terminal.Failure {
		Records f = files.get(r.getString(1));
		if (f == null) {
			throw new Terminal.Failure("E1");
		}
		return f;
	}

	private int used() {
		int used = 0;
		for (Records f : files.values()) {
			used += f.length * f.capacity;
		}
		return used;
	}

	private static Tlv result(boolean ok) {
		return new Tlv().put(1, ok ? 0 : 1, 1);
	}
}
