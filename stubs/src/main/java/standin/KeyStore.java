/*
 * Stand-in (test double): the simulated terminal's key store and crypto unit (javax.crypto DES/3DES).
 * It keeps main keys and working keys (PIN, MAC, DATA: WorkingKeyType ordinals) and answers the key,
 * MAC and encryption commands (0x08xx), the external PIN pad's too (which shares these keys and must
 * be connected first). The stand-in's own rules:
 * - a check value is the first 4 bytes of the key's encryption of 8 zero bytes;
 * - a main key goes into slot kekIndex, in clear (NONE) or encrypted under the key already there
 *   (MAIN_KEY); checkMode other than 0 has the check value verified against the one sent;
 * - a working key is sent encrypted (ECB) under a main key, or in clear (LoadKeyType.PLAIN); the
 *   pad's goes into slot emptyKeyIndex, sent under main key keyIndex;
 * - MACs run over the data zero-padded to 8 bytes: X99 is the DES CBC-MAC (first 8 key bytes),
 *   X919 the ANSI X9.19 retail MAC, ECB all blocks XORed then encrypted once; a random goes first;
 * - a PIN block is ISO 9564 format 0 (account: 12 rightmost digits without the check digit);
 * - encrypt/decrypt: ECB, or CBC with the IV sent (txnInfo; zeros when none); whole 8-byte blocks;
 * - DUKPT uses the working key itself (so a DUKPT key is loaded once a working key is) and answers
 *   the device info's KSN, whose counter advances on each use; no AES key is held.
 * Key loads answer answerCode 00, or 01 no key at the index, 02 bad key, 03 check value mismatch;
 * the other commands fail with those answer codes, 04 for data not in blocks, 05 pad not connected.
 */
package standin;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KeyStore {
	public static final int PIN = 0, MAC = 1, DATA = 2;
	public static final int X99 = 0, X919 = 1, ECB = 2;
	static final String NO_KEY = "01", BAD_KEY = "02", MISMATCH = "03", BAD_DATA = "04", NO_PAD = "05";
	private final Map<Integer, byte[]> mainKeys = new HashMap<Integer, byte[]>();
	private final Map<Integer, byte[]> workingKeys = new HashMap<Integer, byte[]>();
	private final SecureRandom random = new SecureRandom();
	private final Terminal t;
	private boolean padConnected;

	public KeyStore(Terminal t) {
		this.t = t;
		t.handle(0x0801, r -> load(mainKeys, r.getInt(2), r.get(3), r.getInt(1) == 1, mainKeys.get(r.getInt(2)),
				opt(r, 4, 0) != 0, r.get(5)));
		t.handle(0x0802, r -> load(workingKeys, r.getInt(2) << 8 | r.getInt(4), r.get(5), opt(r, 1, 0) == 0,
				mainKeys.get(r.getInt(3)), r.has(6), r.get(6)));
		t.handle(0x0805, r -> macAnswer(r.getInt(1), opt(r, 2, 0) == 1, r.get(3),
				r.has(5) ? Terminal.concat(r.get(5), r.get(4)) : r.get(4)));
		t.handle(0x0806, r -> cryptAnswer(true, r, 4, 3));
		t.handle(0x0807, r -> cryptAnswer(false, r, 4, 3));
		t.handle(0x0811, pad(r -> load(mainKeys, r.getInt(1), r.get(2), false, null, false, null)));
		t.handle(0x0812, pad(r -> load(workingKeys, r.getInt(1) << 8 | r.getInt(3), r.get(4), true,
				mainKeys.get(r.getInt(2)), false, null)));
		t.handle(0x0814, pad(r -> macAnswer(r.getInt(1), false, r.get(2), r.get(3))));
		t.handle(0x0815, pad(r -> cryptAnswer(true, r, 3, 4)));
		t.handle(0x0816, pad(r -> cryptAnswer(false, r, 3, 4)));
		t.handle(0x0817, r -> {
			padConnected = true;
			return new Tlv();
		});
	}

	/** The working key of a use (PIN, MAC, DATA) at an index; null when none is loaded. */
	public byte[] workingKey(int use, int index) {
		return workingKeys.get(use << 8 | index);
	}

	/** The key a command names (its index byte first), or the "no key" answer. */
	byte[] key(int use, byte[] wk) throws Terminal.Failure {
		byte[] k = wk == null ? null : workingKey(use, wk[0] & 0xFF);
		if (k == null) {
			throw new Terminal.Failure(NO_KEY);
		}
		return k;
	}

	/** The KSN of the next DUKPT use: the device info's KSN with its 21-bit counter advanced, kept there. */
	public synchronized byte[] nextKsn() {
		byte[] k = HexFormat.of().parseHex(t.identity.ksn);
		int c = ((k[7] & 0x1F) << 16 | (k[8] & 0xFF) << 8 | k[9] & 0xFF) + 1;
		k[7] = (byte) (k[7] & 0xE0 | (c >> 16) & 0x1F);
		k[8] = (byte) (c >> 8);
		k[9] = (byte) c;
		t.identity.ksn = HexFormat.of().withUpperCase().formatHex(k);
		return k;
	}

	/** Device info's key flags: main key, working key, DUKPT key, AES key loaded. */
	boolean[] loaded() {
		return new boolean[] {!mainKeys.isEmpty(), !workingKeys.isEmpty(), !workingKeys.isEmpty(), false};
	}

	byte[] random(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	/** A command of the external PIN pad: answered once the pad is connected. */
	Terminal.Handler pad(Terminal.Handler h) {
		return r -> {
			if (!padConnected) {
				throw new Terminal.Failure(NO_PAD);
			}
			return h.handle(r);
		};
	}

	private Tlv load(Map<Integer, byte[]> slots, int slot, byte[] key, boolean encrypted, byte[] kek,
			boolean verify, byte[] vk) throws Exception {
		if (encrypted && kek == null) {
			return new Tlv().put(1, NO_KEY);
		}
		if (key == null || key.length != 8 && key.length != 16 && key.length != 24) {
			return new Tlv().put(1, BAD_KEY);
		}
		byte[] k = encrypted ? crypt(false, kek, key, null) : key;
		byte[] cv = checkValue(k);
		if (verify && (vk == null || !Arrays.equals(vk, Arrays.copyOf(cv, vk.length)))) {
			return new Tlv().put(1, MISMATCH);
		}
		slots.put(slot, k);
		return new Tlv().put(1, "00").put(2, cv);
	}

	Tlv macAnswer(int algorithm, boolean dukpt, byte[] wk, byte[] data) throws Exception {
		Tlv a = new Tlv().put(1, mac(algorithm, key(MAC, wk), data));
		// With DUKPT the MAC is still made under the fixed MAC working key and only the KSN
		// counter advances, unlike ANSI X9.24 DUKPT, where each use's key is derived from the
		// initial key and the KSN.
		return dukpt ? a.put(2, nextKsn()) : a;
	}

	private Tlv cryptAnswer(boolean encrypt, Tlv r, int dataTag, int ivTag) throws Exception {
		byte[] iv = r.getInt(2) == 1 ? (r.has(ivTag) ? r.get(ivTag) : new byte[8]) : null;
		return new Tlv().put(1, crypt(encrypt, key(DATA, r.get(1)), r.get(dataTag), iv));
	}

	static int opt(Tlv r, int tag, int otherwise) {
		return r.has(tag) ? r.getInt(tag) : otherwise;
	}

	/** DES (8-byte key) or 3DES (16 or 24 bytes): ECB, or CBC when an IV is given. */
	public static byte[] crypt(boolean encrypt, byte[] key, byte[] data, byte[] iv) throws Exception {
		if (data.length % 8 != 0) {
			throw new Terminal.Failure(BAD_DATA);
		}
		String alg = key.length == 8 ? "DES" : "DESede";
		byte[] k = key.length == 16 ? Terminal.concat(key, Arrays.copyOf(key, 8)) : key;
		Cipher c = Cipher.getInstance(alg + (iv == null ? "/ECB/NoPadding" : "/CBC/NoPadding"));
		int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		if (iv == null) {
			c.init(mode, new SecretKeySpec(k, alg));
		} else {
			c.init(mode, new SecretKeySpec(k, alg), new IvParameterSpec(iv));
		}
		return c.doFinal(data);
	}

	public static byte[] checkValue(byte[] key) throws Exception {
		return Arrays.copyOf(crypt(true, key, new byte[8], null), 4);
	}

	/** A MAC by MacAlgorithm ordinal (X99, X919, ECB). */
	public static byte[] mac(int algorithm, byte[] key, byte[] data) throws Exception {
		byte[] d = Arrays.copyOf(data, Math.max(8, (data.length + 7) / 8 * 8));
		byte[] k1 = Arrays.copyOf(key, 8);
		if (algorithm == ECB) {
			byte[] x = new byte[8];
			for (int i = 0; i < d.length; i++) {
				x[i % 8] ^= d[i];
			}
			return crypt(true, key, x, null);
		}
		byte[] last = Arrays.copyOfRange(crypt(true, k1, d, new byte[8]), d.length - 8, d.length);
		if (algorithm == X919 && key.length > 8) {
			last = crypt(true, k1, crypt(false, Arrays.copyOfRange(key, 8, 16), last, null), null);
		}
		return last;
	}

	/** ISO 9564 format 0 PIN field XOR the 8-byte mask (the account field, or a random). */
	static byte[] pinBlock(String pin, byte[] mask) {
		byte[] b = HexFormat.of().parseHex(("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16));
		for (int i = 0; i < 8; i++) {
			b[i] ^= mask[i];
		}
		return b;
	}

	/** The account field of format 0: 12 rightmost digits without the check digit; zeros for none. */
	static byte[] accountField(String pan) {
		String p = "000000000000" + (pan == null || pan.isEmpty() ? "" : pan.substring(0, pan.length() - 1));
		return HexFormat.of().parseHex("0000" + p.substring(p.length() - 12));
	}
}
