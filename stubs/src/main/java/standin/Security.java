/*
 * Stand-in (test double): the simulated terminal's security chip. It hands out random
 * challenges, keeps the symmetric keys the factory injects and the RSA key pairs it generates,
 * authenticates with them for real (3DES, RSA), identifies the device with its key at index 0,
 * and keeps the communication mode and language. A test can hold the chip busy.
 */
package standin;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public class Security {
	private final SecureRandom random = new SecureRandom();
	private final Map<Integer, byte[]> keys = new HashMap<Integer, byte[]>();
	private final Map<Integer, KeyPair> pairs = new HashMap<Integer, KeyPair>();
	private byte[] challenge;
	private boolean held;
	private volatile int mode;
	private volatile String language;

	Security(final Terminal t) {
		t.handle(0x0C01, this::authenticate);
		t.handle(0x0C02, r -> {
			byte[] key = keys.get(0);
			KeyPair pair = pairs.get(0);
			byte[] id = r.get(1)[0] == 0 ? key == null ? null : des(true, key, r.get(2))
					: pair == null ? null : sign("SHA256withRSA", pair.getPrivate(), r.get(2));
			return id == null ? new Tlv() : new Tlv().put(1, id);
		});
		t.handle(0x0C03, r -> {
			int id = r.getInt(2) << 8 | r.getInt(4);
			String alg = r.get(1)[0] == 1 ? "SHA1withRSA" : r.get(1)[0] == 2 ? "SHA256withRSA" : null;
			int bits = r.getInt(3);
			if (alg == null || bits < 512 || bits > 4096) {
				return new Tlv().put(1, 1, 1);
			}
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(bits, random);
			KeyPair pair = gen.generateKeyPair();
			pairs.put(id, pair);
			byte[] pub = pair.getPublic().getEncoded();
			return new Tlv().put(1, 0, 1).put(2, pub).put(3, sign(alg, pair.getPrivate(), pub));
		});
		t.handle(0x0C05, r -> t.identity.info.handle(r));
		t.handle(0x0C07, r -> {
			challenge = new byte[8];
			random.nextBytes(challenge);
			return new Tlv().put(1, challenge);
		});
		t.handle(0x0C09, r -> {
			int m = r.get(1)[0];
			if (m >= 0 && m <= 2 && t.identity.supports[m]) {
				mode = m;
			}
			return new Tlv().put(1, mode, 1);
		});
		t.handle(0x0C0A, r -> {
			language = r.getString(1);
			return new Tlv();
		});
	}

	/** Injects a 3DES key (16 or 24 bytes) at a key index and version, as the factory does. */
	public synchronized void loadKey(int index, int version, byte[] key) {
		keys.put(index << 8 | version, key.clone());
	}

	/** While held the chip is busy and answers no authentication. */
	public synchronized void hold(boolean busy) {
		held = busy;
		notifyAll();
	}

	/** The communication mode set (CommunicationMode ordinal). */
	public int mode() {
		return mode;
	}

	public String language() {
		return language;
	}

	/**
	 * Mutual authentication: the host proves itself with the last random challenge encrypted under
	 * the key (SYMMETRIC, 3DES) or under the chip's public key (ASYMMETRIC, RSA); the chip answers
	 * the host's data encrypted (PLAIN) or decrypted (ENCRYPTED) with the 3DES key, or signed by
	 * its RSA key.
	 */
	private Tlv authenticate(Tlv r) throws Exception {
		synchronized (this) {
			while (held) {
				wait();
			}
		}
		int id = r.getInt(3) << 8 | r.getInt(4);
		byte[] c = challenge, key = keys.get(id), data = r.get(5), proof = r.get(6), answer = null;
		KeyPair pair = pairs.get(id);
		challenge = null;
		boolean plain = r.get(2)[0] == 0;
		if (r.get(1)[0] == 0 && key != null && c != null && Arrays.equals(des(true, key, c), proof)) {
			answer = des(plain, key, data);
		} else if (r.get(1)[0] == 1 && pair != null && c != null && Arrays.equals(rsa(pair.getPrivate(), proof), c)) {
			answer = sign("SHA256withRSA", pair.getPrivate(), plain ? data : rsa(pair.getPrivate(), data));
		}
		return answer == null ? new Tlv().put(1, 1, 1) : new Tlv().put(1, 0, 1).put(2, answer);
	}

	/** 3DES ECB of the data zero-padded to 8-byte blocks. */
	private static byte[] des(boolean encrypt, byte[] key, byte[] data) throws Exception {
		return KeyStore.crypt(encrypt, key, Arrays.copyOf(data, (data.length + 7) / 8 * 8), null);
	}

	private static byte[] rsa(PrivateKey key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return cipher.doFinal(data);
		} catch (Exception e) {
			return null; // not encrypted under this key
		}
	}

	private byte[] sign(String alg, PrivateKey key, byte[] data) throws Exception {
		Signature s = Signature.getInstance(alg);
		s.initSign(key, random);
		s.update(data);
		return s.sign();
	}
}
