/*
 * Stand-in (test double): the simulated terminal's Fuiou ME31 extension (0x0901-0x0903): amount and
 * number input on the Keypad, a read of the magnetic card swiped on Cards, and a MAC over data
 * into which kept values are set. Values are kept under the tags the host names: an input under
 * its scale tag, tracks 1-3 and the account under the four track reference tags. A MAC's length
 * TLV (tag -> 2-byte offset, 2-byte length) sets the tag's value, cut or zero-filled to the length,
 * into the data at the offset. Amounts are typed in cents; a number of up to `length` digits has
 * `decimal` decimals. The track read waits 14 s for a swipe ("TO" when none comes); tracks are
 * padded to 8-byte blocks with 0xFF (PADDING_F) or 0x00. "BY_FUIOU_MODEL" answers track 1 in clear
 * and tracks 2 and 3 together, CBC-encrypted (IV: the random) under the DATA key at
 * encryptKeyIndex; other modes encrypt each track by ECB under the DATA key of trackKey.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Me31 {
	private final Terminal t;
	private final Map<Integer, byte[]> kept = new HashMap<Integer, byte[]>();

	public Me31(Terminal t) {
		this.t = t;
		t.handle(0x0901, this::input);
		t.handle(0x0902, this::readTrack);
		t.handle(0x0903, this::mac);
	}

	private Tlv input(Tlv r) throws Exception {
		boolean amount = r.getInt(2) == 1;
		int first = r.getInt(3), second = r.getInt(4);
		StringBuilder s = new StringBuilder();
		int rc = t.keypad.entry(s, true, first, n -> n > 0 && n >= (amount ? second : 0), false, false, 0,
				Keypad.deadline(r.getInt(1)));
		if (rc != 0) {
			return new Tlv().put(1, rc, 1);
		}
		String v = new BigDecimal(new BigInteger(s.toString()), amount ? 2 : second).toPlainString();
		if (r.has(8)) {
			kept.put(r.getInt(8), v.getBytes(StandardCharsets.US_ASCII));
		}
		return new Tlv().put(1, 0, 1).put(amount ? 2 : 3, v);
	}

	private Tlv readTrack(Tlv r) throws Exception {
		String[] card = t.cards.takeSwipe(14000);
		if (card == null) {
			throw new Terminal.Failure("TO");
		}
		byte[][] tracks = new byte[3][];
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		for (byte m : r.get(1)) {
			if (card[m] != null) {
				tracks[m] = card[m].getBytes(StandardCharsets.US_ASCII);
				read.write(m);
			}
		}
		for (int i = 0; i < 4; i++) {
			byte[] v = i < 3 ? tracks[i] : tracks[1] == null ? null : card[1].split("=")[0].getBytes(StandardCharsets.US_ASCII);
			if (r.has(8 + i) && v != null) {
				kept.put(r.getInt(8 + i), v);
			}
		}
		byte fill = (byte) (KeyStore.opt(r, 3, 0) == 2 ? 0xFF : 0);
		Tlv a = new Tlv().put(1, 0, 1).put(2, read.toByteArray());
		if ("BY_FUIOU_MODEL".equals(r.getString(7))) {
			ByteArrayOutputStream both = new ByteArrayOutputStream();
			for (int i = 1; i < 3; i++) {
				if (tracks[i] != null) {
					both.write(tracks[i]);
				}
			}
			byte[] iv = Arrays.copyOf(r.has(2) ? r.get(2) : new byte[0], 8);
			a.put(5, KeyStore.crypt(true, t.keyStore.key(KeyStore.DATA, r.get(5)), padded(both.toByteArray(), fill), iv));
			return tracks[0] == null ? a : a.put(3, tracks[0]);
		}
		byte[] key = t.keyStore.key(KeyStore.DATA, r.get(4));
		for (int i = 0; i < 3; i++) {
			if (tracks[i] != null) {
				a.put(3 + i, KeyStore.crypt(true, key, padded(tracks[i], fill), null));
			}
		}
		return a;
	}

	private static byte[] padded(byte[] data, byte fill) {
		byte[] p = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
		Arrays.fill(p, data.length, p.length, fill);
		return p;
	}

	private Tlv mac(Tlv r) throws Exception {
		byte[] data = r.get(3).clone();
		Tlv info = Tlv.parse(r.has(4) ? r.get(4) : new byte[0]);
		for (int tag : info.tags()) {
			byte[] v = info.get(tag), value = kept.get(tag);
			if (value == null) {
				throw new Terminal.Failure(KeyStore.NO_KEY);
			}
			int len = (v[2] & 0xFF) << 8 | v[3] & 0xFF;
			System.arraycopy(Arrays.copyOf(value, len), 0, data, (v[0] & 0xFF) << 8 | v[1] & 0xFF, len);
		}
		return t.keyStore.macAnswer(r.getInt(1), false, r.get(2), data);
	}
}
