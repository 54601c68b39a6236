/*
 * Stand-in (test double): the terminal's card readers and the cardholder a test scripts. A test
 * swipes a magnetic card (tracks 1-3), inserts an IC card (ATR and the card's APDU application;
 * under T=0 the card holds case-4 answers for GET RESPONSE), or taps a contactless A/B CPU card or
 * a Mifare One card (UID, 16 sectors of 4 blocks, key A/B checked against the sector trailer,
 * value blocks). It answers the card reader (0x07xx, K21 0x0Bxx), swiper (0x0Dxx), IC card (0x05xx)
 * and contactless (0x0Exx) commands, waiting for a card up to the request's timeout ("TO" when none
 * comes). Its own rules: an open for an account refuses other cards' swipes; CardRule UN_ALLOW_LOWER
 * refuses single-size (4-byte) UIDs; a Bluetooth open (0x0702) reports the card's kind and UID too;
 * a swipe fails without a track 2 PAN=YYMM service code, or without a track the K21 open needs; a
 * PAN mask's F nibbles hide the digits between its clear head and tail (E, padded F); tracks are
 * 3DES-encrypted under a key derived from the KSN (and the random) by the key store's DATA key at
 * the request's index, else the terminal's own track key; closing the reader drops the swipe read.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

public class Cards {
	/** Answer codes: no card came in time, no card, refused (key check, access), bad request. */
	public static final String TIMEOUT = "TO", NO_CARD = "A1", REFUSED = "A2", BAD = "A3";
	// Readers as the SDK's ModuleType ordinals.
	private static final int ICCARD = 5, ICCARDREADER = 6, NCCARD = 10, RFCARDREADER = 14, SWIPER = 16;
	// Contactless kinds are QPCardType ordinals (M1, CPU_A, CPU_B); their CardResultType ordinals.
	private static final int[] KIND_RESULT = {4, 2, 3};
	// OpenCardType ordinal -> mask of the contactless kinds it accepts.
	private static final int[] OPEN_NC = {0, 0, 7, 2, 4, 1};
	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	private static final byte[] PCI_MASK = {0, 0, 0, -1, -1, -1, -1, -1, 0, 0};

	/** A card's application: answers a command APDU with data and SW1 SW2. */
	public interface Apdu {
		byte[] answer(byte[] command) throws Exception;
	}

	private interface Probe {
		byte[] look() throws Exception;
	}

	private static class Chip {
		final byte[] atr;
		final Apdu app;
		boolean powered;
		byte[] pending;

		Chip(byte[] atr, Apdu app) {
			this.atr = atr;
			this.app = app;
		}
	}

	private static class Contactless {
		final int kind;
		final byte[] uid, ats;
		final Apdu app;
		final byte[][] blocks = new byte[64][16];
		boolean active;
		int authSector = -1;

		Contactless(int kind, byte[] uid, byte[] ats, Apdu app) {
			this.kind = kind;
			this.uid = uid;
			this.ats = ats;
			this.app = app;
		}
	}

	private final Terminal t;
	private String[] pendingSwipe, swiped;
	private Chip chip;
	private Contactless field;
	private final int[] slotTypes = new int[4];
	private final byte[][][] m1Stored = new byte[2][256][], m1Loaded = new byte[2][256][];
	private final byte[] trackKey = new byte[16];
	private volatile String shown;

	public Cards(Terminal t) {
		this.t = t;
		new SecureRandom().nextBytes(trackKey);
		t.handle(0x0701, r -> new Tlv().put(1, await(r.getInt(2), () -> detect(r.get(1), r.getString(3), 7, 0))));
		t.handle(0x0702, r -> {
			show(r.getString(3));
			byte[] ty = await(r.getInt(2), () -> detect(r.get(1), null, 7, 0));
			return r.getInt(4) == 1 ? result(ty, null) : new Tlv().put(1, ty);
		});
		t.handle(0x0703, r -> close());
		t.handle(0x0704, r -> {
			long cents = r.has(5) ? Long.parseLong(HEX.formatHex(r.get(5))) : 0;
			show(r.has(3) && r.getInt(3) == 1 ? r.getString(6)
					: r.getString(4) + String.format(" %d.%02d", cents / 100, cents % 100));
			return new Tlv().put(1, await(r.getInt(2), () -> detect(r.get(1), null, 7, 0)));
		});
		t.handle(0x0705, r -> {
			show(r.getString(3));
			ByteArrayOutputStream types = new ByteArrayOutputStream();
			int nc = 0;
			for (byte k : r.get(1)) {
				nc |= OPEN_NC[k];
				if (k < 2) {
					types.write(k == 0 ? SWIPER : ICCARD);
				}
			}
			if (nc != 0) {
				types.write(NCCARD);
			}
			int minUid = r.has(4) && r.getInt(4) == 1 ? 7 : 0; // UN_ALLOW_LOWER: double-size UID at least
			int mask = nc;
			return result(await(r.getInt(2), () -> detect(types.toByteArray(), null, mask, minUid)), null);
		});
		t.handle(0x0706, this::audioRead);
		t.handle(0x0B01, r -> close());
		t.handle(0x0B02, r -> {
			show(r.getString(1));
			byte[] ty = await(r.getInt(5), () -> detect(r.get(2), null, 7, 0));
			Chip c = chip;
			if ((ty[0] == ICCARD || ty[0] == ICCARDREADER) && c != null) {
				powerOn(c);
				t.notifyHost(new Tlv().put(1, c.atr));
			}
			return result(ty, r.get(7));
		});
		t.handle(0x0D01, r -> readTrack(r, false));
		t.handle(0x0D02, r -> readTrack(r, true));
		t.handle(0x0D03, this::readEncrypted);
		t.handle(0x0501, r -> {
			slotTypes[r.getInt(1)] = r.getInt(2);
			return new Tlv();
		});
		t.handle(0x0502, r -> {
			Chip c = chip;
			return new Tlv().put(1, new byte[] {0, (byte) (c == null ? 0 : c.powered ? 2 : 1), 1, 0, 2, 0, 3, 0});
		});
		t.handle(0x0503, r -> {
			Chip c = chip(r, false);
			if ((r.has(2) ? r.getInt(2) : slotTypes[r.getInt(1)]) != 0) {
				throw new Terminal.Failure(BAD); // the card is a CPU card, not a memory card
			}
			return new Tlv().put(1, powerOn(c));
		});
		t.handle(0x0504, r -> {
			chip(r, false).powered = false;
			return new Tlv();
		});
		t.handle(0x0505, r -> new Tlv().put(1, transmit(chip(r, true), r.get(3))));
		t.handle(0x0E01, r -> {
			Contactless f = field;
			if (f == null || r.has(1) && r.getInt(1) != f.kind) {
				throw new Terminal.Failure(NO_CARD);
			}
			select(f);
			Tlv a = new Tlv().put(1, f.kind, 1).put(2, f.uid);
			return f.ats == null ? a : a.put(3, f.ats);
		});
		t.handle(0x0E02, r -> {
			Contactless f = field;
			if (f != null) {
				f.active = false;
				f.authSector = -1;
			}
			return new Tlv();
		});
		t.handle(0x0E03, r -> {
			Contactless f = field;
			if (f == null || !f.active || f.kind == 0) {
				throw new Terminal.Failure(NO_CARD);
			}
			return new Tlv().put(1, f.app.answer(r.get(1)));
		});
		t.handle(0x0E04, r -> {
			if (r.get(3) == null || r.get(3).length != 6) {
				throw new Terminal.Failure(BAD);
			}
			m1Stored[r.getInt(1)][r.getInt(2)] = r.get(3);
			return new Tlv();
		});
		t.handle(0x0E05, r -> {
			m1Loaded[r.getInt(1)][r.getInt(2)] = key(m1Stored[r.getInt(1)][r.getInt(2)], 0);
			return new Tlv();
		});
		t.handle(0x0E06, r -> auth(r.getInt(1), r.getInt(2), key(m1Loaded[r.getInt(1)][r.getInt(3)], 0)));
		t.handle(0x0E07, r -> auth(r.getInt(1), r.getInt(2), key(r.get(4), r.getInt(3))));
		t.handle(0x0E08, r -> {
			int b = r.getInt(1);
			byte[] data = authed(b).blocks[b].clone();
			if (b % 4 == 3) {
				Arrays.fill(data, 0, 6, (byte) 0); // key A is never read back
			}
			return new Tlv().put(1, data);
		});
		t.handle(0x0E09, r -> {
			int b = r.getInt(1);
			Contactless f = authed(b);
			if (b == 0 || r.get(2) == null || r.get(2).length != 16) {
				throw new Terminal.Failure(b == 0 ? REFUSED : BAD);
			}
			f.blocks[b] = r.get(2).clone();
			return new Tlv();
		});
		t.handle(0x0E0A, r -> value(r.getInt(1), r.get(2), 1));
		t.handle(0x0E0B, r -> value(r.getInt(1), r.get(2), -1));
		t.handle(0x0E0C, r -> {
			Contactless f = field;
			if (f == null) {
				throw new Terminal.Failure(NO_CARD);
			}
			return new Tlv().put(1, f.uid);
		});
		t.handle(0x0E0D, r -> {
			Contactless f = field;
			if (f == null || !Arrays.equals(f.uid, r.get(1))) {
				throw new Terminal.Failure(NO_CARD);
			}
			select(f);
			return new Tlv();
		});
	}

	// ---- the cardholder ----------------------------------------------------------------------

	/** Swipes a magnetic card; a track may be null. Track 2 reads PAN=YYMM service code .... */
	public synchronized void swipe(String track1, String track2, String track3) {
		pendingSwipe = new String[] {track1, track2, track3};
		notifyAll();
	}

	/** Inserts an IC card into slot IC1. */
	public synchronized void insert(byte[] atr, Apdu app) {
		chip = new Chip(atr, app);
		notifyAll();
	}

	/** Taps a CPU card of type 'A' or 'B'. */
	public synchronized void tap(char type, byte[] uid, byte[] ats, Apdu app) {
		field = new Contactless(type == 'A' ? 1 : 2, uid, ats, app);
		notifyAll();
	}

	/** Taps a Mifare One card whose sectors all have these keys. */
	public synchronized void tapM1(byte[] uid, byte[] keyA, byte[] keyB) {
		Contactless f = new Contactless(0, uid, null, null);
		// Only the UID is copied into block 0. On a real Mifare Classic card with a 4-byte UID,
		// block 0 also carries the UID check byte and manufacturer data; here the rest of the
		// block stays zero.
		System.arraycopy(uid, 0, f.blocks[0], 0, uid.length);
		for (int s = 0; s < 16; s++) {
			byte[] trailer = f.blocks[s * 4 + 3];
			System.arraycopy(keyA, 0, trailer, 0, 6);
			System.arraycopy(new byte[] {(byte) 0xFF, 0x07, (byte) 0x80, 0x69}, 0, trailer, 6, 4);
			System.arraycopy(keyB, 0, trailer, 10, 6);
		}
		field = f;
		notifyAll();
	}

	/** Takes the IC card out and the contactless card away. */
	public synchronized void remove() {
		chip = null;
		field = null;
	}

	/** The EMV kernel's way to the card: the tapped CPU card's or the inserted chip's application; null when none. */
	public synchronized Apdu emvApp(boolean contactless) {
		Contactless f = field;
		return contactless ? (f == null || f.kind == 0 ? null : f.app) : chip == null ? null : chip.app;
	}

	/** Waits up to the given seconds for a tapped card with an application (the EMV kernel's qPBOC). */
	synchronized void awaitTap(int seconds) throws Exception {
		await(seconds, () -> emvApp(true) == null ? null : new byte[0]);
	}

	/** Takes a pending swipe for another reader (ME31, a watched PIN entry) within millis; null when none. */
	synchronized String[] takeSwipe(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis, left;
		while (pendingSwipe == null && (left = end - System.currentTimeMillis()) > 0) {
			wait(left);
		}
		String[] s = pendingSwipe;
		if (s != null) {
			swiped = s;
			pendingSwipe = null;
		}
		return s;
	}

	/** The last prompt the terminal showed while waiting for a card. */
	public String shown() {
		return shown;
	}

	// ---- card reader -------------------------------------------------------------------------

	private void show(String text) {
		if (text != null) {
			shown = text;
		}
	}

	private synchronized byte[] await(int seconds, Probe probe) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		byte[] found;
		while ((found = probe.look()) == null) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				throw new Terminal.Failure(TIMEOUT);
			}
			wait(left);
		}
		return found;
	}

	/** The first requested reader that holds a card (swipe from the given account only, if any). */
	private byte[] detect(byte[] types, String account, int ncKinds, int minUid) {
		for (byte ty : types) {
			if (ty == SWIPER && pendingSwipe != null) {
				String[] s = pendingSwipe;
				pendingSwipe = null;
				if (account == null || account.equals(pan(s))) {
					swiped = s;
					return new byte[] {ty};
				}
			} else if ((ty == ICCARD || ty == ICCARDREADER) && chip != null
					|| (ty == NCCARD || ty == RFCARDREADER) && field != null && (ncKinds >> field.kind & 1) != 0
							&& field.uid.length >= minUid) {
				return new byte[] {ty};
			}
		}
		return null;
	}

	/** The readers found and the card's kind: swipe read or not (all needed tracks), or A/B/M1 and its UID. */
	private Tlv result(byte[] ty, byte[] needTracks) {
		Tlv a = new Tlv().put(1, ty);
		Contactless f = field;
		if (ty[0] == SWIPER) {
			boolean ok = pan(swiped) != null;
			for (int i = 0; needTracks != null && i < needTracks.length; i++) {
				ok &= swiped[needTracks[i]] != null;
			}
			a.put(2, ok ? 0 : 1, 1);
		} else if ((ty[0] == NCCARD || ty[0] == RFCARDREADER) && f != null) {
			a.put(2, KIND_RESULT[f.kind], 1).put(3, f.uid);
		}
		return a;
	}

	private synchronized Tlv close() {
		pendingSwipe = null;
		swiped = null;
		return new Tlv();
	}

	/** Reads a swiped card and rewrites its tracks with the given ones. */
	private Tlv audioRead(Tlv r) throws Exception {
		int seconds = r.has(3) ? Integer.parseInt(r.getString(3).trim()) : 30;
		show(r.getString(5));
		byte[] ty = await(seconds, () -> detect(r.get(1), null, 7, 0));
		String[] s = swiped;
		String pan = pan(s);
		if (ty[0] != SWIPER || pan == null) {
			return new Tlv().put(1, 1, 1);
		}
		byte[] ksn = t.keyStore.nextKsn();
		byte[] key = session(r.has(7) ? r.get(7) : baseKey(r, 6), ksn, null);
		int read = r.getInt(2);
		ByteArrayOutputStream models = new ByteArrayOutputStream();
		Tlv a = new Tlv().put(1, 0, 1);
		for (int i = 0; i < 3; i++) {
			if ((read >> i & 1) != 0 && s[i] != null) {
				models.write(i);
				a.put(3 + i, encrypt(key, i == 0 ? s[0].getBytes() : bcd(s[i]), 1));
			}
		}
		a.put(2, models.toByteArray()).put(7, encrypt(key, tracks23(s, new byte[] {1, 2}), 2));
		a.put(8, mask(pan, PCI_MASK)).put(9, track2(s, 1, 5)).put(0x0A, track2(s, 5, 8)).put(0x0B, ksn);
		if (r.getInt(4) > 0) {
			for (int i = 0; i < 3; i++) {
				if (r.has(9 + i)) {
					s[i] = r.getString(9 + i);
				}
			}
		}
		return a;
	}

	// ---- swiper ------------------------------------------------------------------------------

	private synchronized Tlv readTrack(Tlv r, boolean factor) throws Exception {
		if (pendingSwipe != null) {
			swiped = pendingSwipe;
			pendingSwipe = null;
		}
		String[] s = swiped;
		String pan = pan(s);
		if (pan == null) {
			return new Tlv().put(1, 1, 1);
		}
		byte[] models = r.has(1) ? r.get(1) : new byte[] {0, 1, 2};
		byte[] ksn = t.keyStore.nextKsn();
		byte[] rnd = factor ? t.keyStore.random(8) : null;
		byte[] key = session(trackKey, ksn, rnd);
		Tlv a = new Tlv().put(1, 0, 1).put(2, r.has(2) ? mask(pan, r.get(2)) : pan);
		for (int i = 0; i < 3; i++) {
			a.put(3 + i, wanted(models, i) && s[i] != null ? s[i].length() : 0, 1);
		}
		a.put(6, track2(s, 5, 8)).put(7, track2(s, 1, 5)).put(8, ksn);
		if (rnd != null) {
			a.put(9, rnd);
		}
		if (wanted(models, 0) && s[0] != null) {
			a.put(0x0A, encrypt(key, s[0].getBytes(), 1));
		}
		return a.put(0x0B, encrypt(key, tracks23(s, models), 2));
	}

	private synchronized Tlv readEncrypted(Tlv r) throws Exception {
		String[] s = swiped;
		String pan = pan(s);
		if (pan == null) {
			return new Tlv().put(1, 1, 1);
		}
		byte[] ksn = t.keyStore.nextKsn();
		byte[] key = session(baseKey(r, 2), ksn, r.get(4));
		int pad = r.has(5) ? r.getInt(5) : 1;
		Tlv a = new Tlv().put(1, 0, 1);
		for (int i = 0; i < 3; i++) {
			if ((!r.has(1) || wanted(r.get(1), i)) && s[i] != null) {
				a.put(2 + i, encrypt(key, i == 0 ? s[0].getBytes() : bcd(s[i]), pad));
			}
		}
		return a.put(5, mask(pan, PCI_MASK)).put(6, track2(s, 1, 5)).put(7, track2(s, 5, 8)).put(8, ksn);
	}

	/** The key store's DATA working key at the request's index, else the terminal's own track key. */
	private byte[] baseKey(Tlv r, int indexTag) {
		byte[] k = r.has(indexTag) ? t.keyStore.workingKey(KeyStore.DATA, r.getInt(indexTag)) : null;
		return k == null ? trackKey : k;
	}

	/** The PAN of track 2 (PAN=YYMM service code ...), or null when the card gives none. */
	private static String pan(String[] s) {
		int sep = s == null || s[1] == null ? -1 : s[1].indexOf('=');
		return sep < 12 || sep > 19 || s[1].length() < sep + 8 ? null : s[1].substring(0, sep);
	}

	/** Track 2 characters after the separator: 1..5 the expiry date YYMM, 5..8 the service code. */
	private static String track2(String[] s, int from, int to) {
		int sep = s[1].indexOf('=');
		return s[1].substring(sep + from, sep + to);
	}

	private static boolean wanted(byte[] models, int track) {
		for (byte m : models) {
			if (m == track) {
				return true;
			}
		}
		return false;
	}

	/** Digits under the mask's F nibbles become E: the mask's head and tail stay clear at the PAN's ends. */
	private static String mask(String pan, byte[] mask) {
		String m = HEX.formatHex(mask);
		int head = m.indexOf('F'), tail = m.length() - 1 - m.lastIndexOf('F');
		StringBuilder b = new StringBuilder(pan);
		for (int i = head; head >= 0 && i < pan.length() - tail; i++) {
			b.setCharAt(i, 'E');
		}
		return b.length() % 2 == 0 ? b.toString() : b.append('F').toString();
	}

	private static byte[] tracks23(String[] s, byte[] models) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 1; i < 3; i++) {
			if (wanted(models, i) && s[i] != null) {
				out.writeBytes(bcd(s[i]));
			}
		}
		return out.toByteArray();
	}

	private static byte[] bcd(String track) {
		String d = track.replace('=', 'D');
		d = d.length() % 2 == 0 ? d : d + "F";
		return HEX.parseHex(d);
	}

	/** The read's key: the base key encrypts the KSN's last 8 bytes (mixed with the random) and their complement. */
	public static byte[] session(byte[] baseKey, byte[] ksn, byte[] rnd) throws Exception {
		byte[] seed = Arrays.copyOfRange(ksn, 2, 10);
		for (int i = 0; rnd != null && i < Math.min(8, rnd.length); i++) {
			seed[i] ^= rnd[i];
		}
		byte[] left = KeyStore.crypt(true, baseKey, seed, null);
		for (int i = 0; i < 8; i++) {
			seed[i] ^= (byte) 0xFF;
		}
		byte[] key = Arrays.copyOf(left, 16);
		System.arraycopy(KeyStore.crypt(true, baseKey, seed, null), 0, key, 8, 8);
		return key;
	}

	/** Pads as TrackSecurityPaddingType (NONE leaves a short tail in clear, PADDING_0, PADDING_F), then 3DES. */
	private static byte[] encrypt(byte[] key, byte[] data, int pad) throws Exception {
		int whole = data.length / 8 * 8;
		if (pad == 0) {
			byte[] out = data.clone();
			System.arraycopy(KeyStore.crypt(true, key, Arrays.copyOf(data, whole), null), 0, out, 0, whole);
			return out;
		}
		byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
		Arrays.fill(padded, data.length, padded.length, (byte) (pad == 2 ? 0xFF : 0));
		return KeyStore.crypt(true, key, padded, null);
	}

	// ---- IC card -----------------------------------------------------------------------------

	private Chip chip(Tlv r, boolean powered) throws Terminal.Failure {
		Chip c = r.getInt(1) == 0 ? chip : null;
		if (c == null || powered && !c.powered) {
			throw new Terminal.Failure(NO_CARD);
		}
		return c;
	}

	private static byte[] powerOn(Chip c) {
		c.powered = true;
		c.pending = null;
		return c.atr;
	}

	/** The protocol the ATR offers first: TD1's low nibble, T=0 when there is no TD1. */
	private static int protocol(byte[] atr) {
		int y1 = atr[1] & 0xF0;
		return (y1 & 0x80) == 0 ? 0 : atr[2 + Integer.bitCount(y1 & 0x70)] & 0x0F;
	}

	/** T=0: a case-4 command's data waits on the card for GET RESPONSE (00 C0 00 00 Le), answered 61xx. */
	private static byte[] transmit(Chip c, byte[] cmd) throws Exception {
		if (protocol(c.atr) != 0) {
			return c.app.answer(cmd);
		}
		if (cmd.length >= 4 && cmd[1] == (byte) 0xC0) {
			if (c.pending == null) {
				return new byte[] {0x69, (byte) 0x85};
			}
			int le = cmd.length > 4 && cmd[4] != 0 ? cmd[4] & 0xFF : 256;
			int n = Math.min(le, c.pending.length), rest = c.pending.length - n;
			byte[] out = Arrays.copyOf(c.pending, n + 2);
			out[n] = (byte) (rest > 0 ? 0x61 : 0x90);
			out[n + 1] = (byte) Math.min(rest, 255);
			c.pending = rest > 0 ? Arrays.copyOfRange(c.pending, n, c.pending.length) : null;
			return out;
		}
		byte[] r = c.app.answer(cmd);
		c.pending = null;
		if (cmd.length > 5 && r.length > 2 && r[r.length - 2] == (byte) 0x90 && r[r.length - 1] == 0) {
			c.pending = Arrays.copyOf(r, r.length - 2);
			return new byte[] {0x61, (byte) c.pending.length};
		}
		return r;
	}

	// ---- contactless -------------------------------------------------------------------------

	private static void select(Contactless f) {
		f.active = true;
		f.authSector = -1;
	}

	private static byte[] key(byte[] data, int offset) throws Terminal.Failure {
		if (data == null || offset + 6 > data.length) {
			throw new Terminal.Failure(BAD);
		}
		return Arrays.copyOfRange(data, offset, offset + 6);
	}

	private Contactless m1(int block) throws Terminal.Failure {
		Contactless f = field;
		if (f == null || !f.active || f.kind != 0) {
			throw new Terminal.Failure(NO_CARD);
		}
		if (block < 0 || block >= 64) {
			throw new Terminal.Failure(BAD);
		}
		return f;
	}

	/** Mifare authentication: the key must match key A or key B of the block's sector trailer. */
	private Tlv auth(int mode, int block, byte[] key) throws Terminal.Failure {
		Contactless f = m1(block);
		byte[] trailer = f.blocks[block / 4 * 4 + 3];
		boolean ok = Arrays.equals(key, Arrays.copyOfRange(trailer, mode == 0 ? 0 : 10, mode == 0 ? 6 : 16));
		f.authSector = ok ? block / 4 : -1;
		if (!ok) {
			throw new Terminal.Failure(REFUSED);
		}
		return new Tlv();
	}

	private Contactless authed(int block) throws Terminal.Failure {
		Contactless f = m1(block);
		// Only the authenticated sector is checked, and the trailer's access bits are never
		// consulted. On a real Mifare Classic card, the access bits decide which key may read or
		// write each block, including the trailer.
		if (f.authSector != block / 4) {
			throw new Terminal.Failure(REFUSED);
		}
		return f;
	}

	/** Adds or takes the 4-byte little-endian operand to a value block (value, ~value, value, addr, ~addr, addr, ~addr). */
	private Tlv value(int block, byte[] operand, int sign) throws Terminal.Failure {
		byte[] b = authed(block).blocks[block];
		boolean ok = operand != null && operand.length >= 4 && b[12] == b[14] && b[13] == b[15] && b[12] == ~b[13];
		for (int i = 0; i < 4; i++) {
			ok &= b[i] == b[i + 8] && b[i] == ~b[i + 4];
		}
		if (!ok) {
			throw new Terminal.Failure(BAD);
		}
		int v = le(b) + sign * le(operand);
		for (int i = 0; i < 4; i++) {
			b[i] = b[i + 8] = (byte) (v >> 8 * i);
			b[i + 4] = (byte) ~b[i];
		}
		return new Tlv();
	}

	private static int le(byte[] b) {
		return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
	}
}
