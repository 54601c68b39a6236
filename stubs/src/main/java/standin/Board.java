/*
 * Stand-in (test double): the simulated terminal's board: its clock (kept as an offset from the
 * host clock), device params (a TLV store), battery, power state, key sound, IM81 confirmations
 * and the application image written by an update.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;

public class Board {
	public static final int ON = 0, SLEEP = 1, OFF = 2;
	private static final String DATE_FORMAT = "yyyyMMddHHmmss";

	private final Terminal terminal;
	private final Tlv params = new Tlv();
	private volatile long clockOffset;
	public volatile int batteryLevel = 80;
	/** 0 not charging, 1 charging, 2 full. */
	public volatile int chargeState;
	public volatile int power = ON;
	public volatile boolean keySound = true;
	public volatile int im81Confirms;
	/** The image the last completed update installed. */
	public volatile byte[] installed;
	private ByteArrayOutputStream image;
	private volatile boolean garbleNext;

	Board(Terminal t) {
		terminal = t;
		t.handle(0x0104, new Terminal.Handler() {
			@Override
			public Tlv handle(Tlv request) {
				return new Tlv().put(0x01, batteryLevel, 1).put(0x02, chargeState, 1)
						.put(0x03, 3400 + 8 * batteryLevel, 4);
			}
		});
		t.handle(0x0105, new Terminal.Handler() {
			@Override
			public Tlv handle(Tlv request) {
				String now = new SimpleDateFormat(DATE_FORMAT).format(now());
				return new Tlv().put(0x01, now);
			}
		});
		t.handle(0x0106, new Terminal.Handler() {
			@Override
			public Tlv handle(Tlv request) throws Exception {
				clockOffset = new SimpleDateFormat(DATE_FORMAT).parse(request.getString(0x01)).getTime()
						- System.currentTimeMillis();
				return new Tlv();
			}
		});
		t.handle(0x0107, new Terminal.Handler() {
			@Override
			public Tlv handle(Tlv request) {
				Tlv out = new Tlv();
				byte[] tags = request.get(0x01);
				for (int i = 0; tags != null && i + 4 <= tags.length; i += 4) {
					int tag = 0;
					for (int k = i; k < i + 4; k++) {
						tag = (tag << 8) | (tags[k] & 0xFF);
					}
					synchronized (params) {
						if (params.has(tag)) {
							out.put(tag, params.get(tag));
						}
					}
				}
				return new Tlv().put(0x01, out.pack());
			}
		});
		t.handle(0x0108, new Terminal.Handler() {
			@Override
			public Tlv handle(Tlv request) {
				synchronized (params) {
					params.putAll(Tlv.parse(request.get(0x01)));
				}
				return new Tlv();
			}
		});
		t.handle(0x0109, new Terminal.Handler() {
			@Override
			public Tlv handle(Tlv request) {
				keySound = request.getInt(0x01) == 1;
				return new Tlv();
			}
		});
		t.handle(0x010A, new Terminal.Handler() {
			@Override
			public Tlv handle(Tlv request) {
				power = request.getInt(0x01) == 1 ? OFF : SLEEP;
				return new Tlv();
			}
		});
		t.handle(0x010B, new Terminal.Handler() {
			@Override
			public Tlv handle(Tlv request) throws Exception {
				return update(request.getInt(0x01), request.get(0x02));
			}
		});
		t.handle(0x010C, new Terminal.Handler() {
			@Override
			public Tlv handle(Tlv request) {
				im81Confirms++;
				return new Tlv();
			}
		});
	}

	/** Steps 0 START (a new image), 1 UPDATING, 2 END (installs it); answers the chunk's SHA-1. */
	private synchronized Tlv update(int step, byte[] chunk) throws Exception {
		if (step == 0) {
			image = new ByteArrayOutputStream();
		}
		boolean ok = image != null && (step == 2 || chunk != null);
		byte[] received = chunk == null ? new byte[0] : chunk.clone();
		if (ok && garbleNext && received.length > 0) {
			received[0] ^= 0x01;
			garbleNext = false;
		}
		if (ok) {
			image.write(received, 0, received.length);
			if (step == 2) {
				installed = image.toByteArray();
				received = installed;
				image = null;
			}
		}
		return new Tlv().put(0x01, step, 1).put(0x02, ok ? 0 : 1, 1)
				.put(0x03, MessageDigest.getInstance("SHA-1").digest(received));
	}

	/** The terminal's clock, in milliseconds. */
	public long now() {
		return System.currentTimeMillis() + clockOffset;
	}

	/** The next update chunk arrives with one bit flipped, as over a noisy link. */
	public void garbleNextChunk() {
		garbleNext = true;
	}

	/** Powers the terminal for a connect: never when off; a sleeping one only when not strict. */
	public boolean wake(boolean strict) {
		if (power == OFF || strict && power == SLEEP) {
			return false;
		}
		power = ON;
		return true;
	}

	/** A key pressed while no command runs: event 01=key code. */
	public void pressIdleKey(int keyCode) {
		terminal.sendEvent(new Tlv().put(0x01, keyCode, 1).pack());
	}

	/** A menu item the user chose on the terminal by itself: event 02=menu key. */
	public void chooseMenuItem(String key) {
		terminal.sendEvent(new Tlv().put(0x02, key).pack());
	}
}
