/*
 * Stand-in (test double): the simulated terminal's keypad and the commands that read it: key reads
 * and prompted input (0x0401, 0x0402) and PIN entry (0x0803, 0x0804, 0x0808, external pad 0x0813),
 * the PIN blocks made with the KeyStore's keys. A test types for the cardholder: press("12\b34\n"):
 * keys as themselves, '\n' ENTER, '\b' BACKSPACE, '\u001b' CANCEL. A card swiped, or an IC card
 * inserted, on Cards ends a PIN entry that watches the swiper or the IC slot (PeripheralMonitor).
 * Key codes: ENTER 0x0D, BACKSPACE 0x0A, CANCEL 0x1B, other keys their character. During a PIN
 * entry every key but a digit or CANCEL is first told to the host (notification 01=key code).
 * Return codes: 00 done, 06 cancelled, 0B card swiped, 0C card inserted; no key in time answers "TO".
 * The random PIN entry (0x0808) uses PIN and MAC key 1: its PIN block masks the PIN field with the
 * random instead of an account, macRandom is the X9.19 MAC of the random, mac that of the PIN block.
 */
package standin;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.IntPredicate;

public class Keypad {
	static final int ENTER = 0x0D, BACKSPACE = 0x0A, CANCEL = 0x1B;
	private final Terminal t;
	private final BlockingQueue<Integer> keys = new LinkedBlockingQueue<Integer>();

	public Keypad(Terminal t) {
		this.t = t;
		t.handle(0x0401, r -> new Tlv().put(1, key(deadline(r.getInt(1)), 0, null), 1));
		t.handle(0x0402, this::input);
		t.handle(0x0803, this::standardPin);
		t.handle(0x0804, this::standardPin);
		t.handle(0x0808, this::randomPin);
		t.handle(0x0813, t.keyStore.pad(this::padPin));
	}

	public void press(String typed) {
		for (char c : typed.toCharArray()) {
			keys.add(c == '\n' ? ENTER : c == '\b' ? BACKSPACE : (int) c);
		}
	}

	static long deadline(long millis) {
		return System.currentTimeMillis() + millis;
	}

	/** The next key; with watch bits, -0x0B for a swipe (1) or -0x0C for an IC card other than chip (2). */
	private int key(long deadline, int watch, Object chip) throws Exception {
		while (true) {
			Object now = t.cards.emvApp(false);
			if ((watch & 1) != 0 && t.cards.takeSwipe(0) != null) {
				return -0x0B;
			} else if ((watch & 2) != 0 && now != null && now != chip) {
				return -0x0C;
			}
			long left = deadline - System.currentTimeMillis();
			Integer k = keys.poll(watch == 0 ? left : Math.min(left, 50), TimeUnit.MILLISECONDS);
			if (k != null) {
				return k;
			} else if (left <= 0) {
				throw new Terminal.Failure("TO");
			}
		}
	}

	/**
	 * Edits the text from the keys until ENTER comes with an accepted length (or, with autoEnd, the
	 * length reaches max): keys add up to max (digits only when digits), BACKSPACE deletes. Answers
	 * the return code; watch bits 1 (swiper) and 2 (IC slot) let a card end the entry.
	 */
	int entry(StringBuilder s, boolean digits, int max, IntPredicate accept, boolean autoEnd, boolean notify,
			int watch, long deadline) throws Exception {
		Object chip = t.cards.emvApp(false);
		while (true) {
			int k = key(deadline, watch, chip);
			if (k < 0) {
				return -k;
			}
			if (notify && k != CANCEL && (k < '0' || k > '9')) {
				t.notifyHost(new Tlv().put(1, k, 1));
			}
			if (k == CANCEL) {
				return 6;
			} else if (k == ENTER && accept.test(s.length())) {
				return 0;
			} else if (k == BACKSPACE && s.length() > 0) {
				s.setLength(s.length() - 1);
			} else if (k >= ' ' && s.length() < max && (!digits || k >= '0' && k <= '9')) {
				s.append((char) k);
			}
			if (autoEnd && s.length() == max) {
				return 0;
			}
		}
	}

	/** Mode 1 amount (in cents), 2 number, 3 text, 4 password; modes 2-4 start from the default. */
	private Tlv input(Tlv r) throws Exception {
		int mode = r.getInt(2), min = r.getInt(3);
		StringBuilder s = new StringBuilder(mode > 1 && r.has(7) ? r.getString(7) : "");
		int rc = entry(s, mode < 3, r.getInt(4), n -> n >= min, false, false, 0, deadline(r.getInt(1)));
		return rc == 0 ? new Tlv().put(1, 0, 1).put(2, s.toString()) : new Tlv().put(1, rc, 1);
	}

	/** Lengths (06) list the accepted PIN lengths (none up to 12: 4 to 12); DISABLE_ENTER ends at the longest. */
	private Tlv standardPin(Tlv r) throws Exception {
		byte[] key = t.keyStore.key(KeyStore.PIN, r.get(1));
		boolean[] ok = new boolean[13];
		int max = 0, watch = 0;
		for (byte n : r.has(6) ? r.get(6) : new byte[0]) {
			if (n >= 0 && n <= 12) {
				ok[n] = true;
				max = Math.max(max, n);
			}
		}
		if (max == 0) {
			Arrays.fill(ok, 4, 13, true);
			max = 12;
		}
		for (byte m : r.has(0x0B) ? r.get(0x0B) : new byte[0]) {
			watch |= 1 << m;
		}
		StringBuilder pin = new StringBuilder();
		int rc = entry(pin, true, max, n -> ok[n], KeyStore.opt(r, 7, 0) == 1, true, watch, deadline(r.getInt(9) * 1000L));
		return pinAnswer(rc, pin, key, r);
	}

	private Tlv padPin(Tlv r) throws Exception {
		byte[] key = t.keyStore.key(KeyStore.PIN, r.get(1));
		int min = r.getInt(5);
		StringBuilder pin = new StringBuilder();
		int rc = entry(pin, true, 12, n -> n >= min, false, true, 0, deadline(r.getInt(8) * 1000L));
		return pinAnswer(rc, pin, key, r);
	}

	/** Return code, PIN length, the format 0 block under the key (account when USE_ACCOUNT), KSN for DUKPT. */
	private Tlv pinAnswer(int rc, StringBuilder pin, byte[] key, Tlv r) throws Exception {
		Tlv a = new Tlv().put(1, rc, 1);
		if (rc != 0) {
			return a;
		}
		String account = KeyStore.opt(r, 3, 1) == 0 ? r.getString(4) : null;
		a.put(2, pin.length(), 1).put(3, KeyStore.crypt(true, key, KeyStore.pinBlock(pin.toString(),
				KeyStore.accountField(account)), null));
		// With DUKPT the PIN block is still encrypted under the fixed PIN working key and only the
		// KSN is advanced and returned, unlike ANSI X9.24 DUKPT, where each entry's key is derived
		// from the initial key and the KSN counter.
		return KeyStore.opt(r, 2, 0) == 1 ? a.put(4, t.keyStore.nextKsn()) : a;
	}

	/** needPassword 0 accepts an empty PIN; notifyKeys 1 tells the host the keys. */
	private Tlv randomPin(Tlv r) throws Exception {
		KeyStore ks = t.keyStore;
		byte[] pinKey = ks.key(KeyStore.PIN, new byte[] {1});
		byte[] macKey = ks.key(KeyStore.MAC, new byte[] {1});
		boolean need = r.getInt(3) == 1;
		StringBuilder pin = new StringBuilder();
		int rc = entry(pin, true, r.getInt(1), n -> n >= 4 || n == 0 && !need, false, r.getInt(4) == 1, 0,
				deadline(r.getInt(2) * 1000L));
		Tlv a = new Tlv().put(1, rc, 1);
		if (rc != 0) {
			return a;
		}
		byte[] random = ks.random(8);
		a.put(2, pin.length(), 1).put(4, random).put(5, KeyStore.mac(KeyStore.X919, macKey, random));
		if (pin.length() > 0) {
			byte[] block = KeyStore.crypt(true, pinKey, KeyStore.pinBlock(pin.toString(), random), null);
			a.put(3, block).put(6, KeyStore.mac(KeyStore.X919, macKey, block));
		}
		return a;
	}
}
