/*
 * Stand-in (test double): a plain simulated ME-series / K21 terminal. It reads the SDK's frames
 * (STX | LEN | CODE | DATA | ETX | LRC, fields as TLV), runs one command at a time from its own
 * state and the input a test scripts, and answers with the answer code and TLV fields.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Terminal {
	public static final int RESET = 0x0101;
	public static final int LINK_CHECK = 0x0102;
	public static final int ECHO = 0x0103;
	static final int CANCEL = 0xFFFF;
	static final int EVENT = 0xFFFE;

	/** Answers one command: the answer's fields, or a {@link Failure} with its answer code. */
	public interface Handler {
		Tlv handle(Tlv request) throws Exception;
	}

	/** Ends a command with an answer code other than "00". */
	public static class Failure extends Exception {
		final String code;

		public Failure(String code) {
			super("answer " + code);
			this.code = code;
		}
	}

	private final Map<Integer, Handler> handlers = new HashMap<Integer, Handler>();
	// The terminal's parts: each keeps its own state and registers the commands it answers.
	public final EmvKernel emv = new EmvKernel(this);
	public final KeyStore keyStore = new KeyStore(this);
	public final Keypad keypad = new Keypad(this);
	public final Me31 me31 = new Me31(this);
	public final Board board = new Board(this);
	public final Identity identity = new Identity(this);
	public final Screen screen = new Screen(this);
	public final Light light = new Light(this);
	public final Printer printer = new Printer(this);
	public final Files files = new Files(this);
	public final Security security = new Security(this);
	public final Cards cards = new Cards(this);
	private final ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
	private final ByteArrayOutputStream toHost = new ByteArrayOutputStream();
	private final ExecutorService worker = Executors.newSingleThreadExecutor(daemon());
	private final ExecutorService jobs = Executors.newCachedThreadPool(daemon());
	private volatile Future<?> running;
	private volatile int runningCode = -1;
	private int queued;
	private boolean cancelNext;
	private volatile boolean resetSeen;
	private int linkChecks;

	public Terminal() {
		handle(RESET, new Handler() {
			@Override
			public Tlv handle(Tlv request) {
				resetSeen = true;
				return new Tlv();
			}
		});
		handle(LINK_CHECK, new Handler() {
			@Override
			public Tlv handle(Tlv request) {
				synchronized (Terminal.this) {
					linkChecks++;
				}
				return new Tlv().put(0x01, 0, 1);
			}
		});
		handle(ECHO, new Handler() {
			@Override
			public Tlv handle(Tlv request) {
				return new Tlv().put(0x01, request.get(0x01));
			}
		});
	}

	/** Sets the handler of a command code. */
	public void handle(int code, Handler handler) {
		handlers.put(code, handler);
	}

	public boolean wasReset() {
		return resetSeen;
	}

	public synchronized int getLinkChecks() {
		return linkChecks;
	}

	// ---- link side -------------------------------------------------------------------------

	/** Bytes the host wrote. */
	public void receive(byte[] data, int len) {
		synchronized (fromHost) {
			fromHost.write(data, 0, len);
			byte[] buf = fromHost.toByteArray();
			int used = parse(buf);
			fromHost.reset();
			fromHost.write(buf, used, buf.length - used);
		}
	}

	/** Reads up to len answer bytes, waiting up to timeoutMillis for all of them. */
	public int read(byte[] buf, int len, long timeoutMillis) {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		synchronized (toHost) {
			while (toHost.size() < len) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					break;
				}
				try {
					toHost.wait(left);
				} catch (InterruptedException e) {
					break;
				}
			}
			byte[] all = toHost.toByteArray();
			int n = Math.min(len, all.length);
			System.arraycopy(all, 0, buf, 0, n);
			toHost.reset();
			toHost.write(all, n, all.length - n);
			return n;
		}
	}

	private int parse(byte[] buf) {
		int i = 0;
		while (true) {
			while (i < buf.length && buf[i] != 0x02) {
				i++;
			}
			if (buf.length - i < 3) {
				return i;
			}
			int len = ((buf[i + 1] & 0xFF) << 8) | (buf[i + 2] & 0xFF);
			if (buf.length - i < len + 5) {
				return i;
			}
			byte lrc = 0;
			for (int k = i + 1; k < i + len + 4; k++) {
				lrc ^= buf[k];
			}
			if (buf[i + len + 3] != 0x03 || buf[i + len + 4] != lrc || len < 2) {
				i++;
				continue;
			}
			int code = ((buf[i + 3] & 0xFF) << 8) | (buf[i + 4] & 0xFF);
			byte[] data = new byte[len - 2];
			System.arraycopy(buf, i + 5, data, 0, data.length);
			dispatch(code, data);
			i += len + 5;
		}
	}

	private void dispatch(final int code, final byte[] data) {
		if (code == CANCEL) {
			synchronized (jobs) {
				if (running != null) {
					running.cancel(true);
				} else if (queued > 0) {
					cancelNext = true; // the command is on its way to the worker
				}
			}
			return;
		}
		synchronized (jobs) {
			queued++;
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				Terminal.this.run(code, data);
			}
		});
	}

	private void run(final int code, final byte[] data) {
		final Handler h = handlers.get(code);
		Future<?> f;
		synchronized (jobs) {
			queued--;
			if (cancelNext) {
				cancelNext = false;
				return;
			}
			runningCode = code;
			f = jobs.submit(new Runnable() {
			@Override
			public void run() {
				byte[] answer;
				try {
					if (h == null) {
						throw new Failure("FE");
					}
					answer = concat("00".getBytes(), h.handle(Tlv.parse(data)).pack());
				} catch (InterruptedException e) {
					return; // cancelled: the host no longer waits
				} catch (Failure e) {
					answer = e.code.getBytes();
				} catch (Exception e) {
					if (Thread.currentThread().isInterrupted()) {
						return;
					}
					answer = "FF".getBytes();
				}
				if (!Thread.currentThread().isInterrupted()) {
					send(frame(code, answer));
				}
			}
		});
			running = f;
		}
		try {
			f.get();
		} catch (Exception e) {
			// cancelled or failed: nothing more to answer
		} finally {
			synchronized (jobs) {
				running = null;
				runningCode = -1;
			}
		}
	}

	/** Sends an interim notification ("NT") of the running command. */
	public void notifyHost(Tlv fields) {
		int code = runningCode;
		if (code != -1) {
			send(frame(code, concat("NT".getBytes(), fields.pack())));
		}
	}

	/** Reports an event while no command runs (e.g. a key press). */
	public void sendEvent(byte[] data) {
		send(frame(EVENT, data));
	}

	private void send(byte[] frame) {
		synchronized (toHost) {
			toHost.write(frame, 0, frame.length);
			toHost.notifyAll();
		}
	}

	private static java.util.concurrent.ThreadFactory daemon() {
		return new java.util.concurrent.ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "terminal");
				t.setDaemon(true);
				return t;
			}
		};
	}

	static byte[] frame(int code, byte[] data) {
		int len = data.length + 2;
		byte[] f = new byte[len + 5];
		f[0] = 0x02;
		f[1] = (byte) (len >> 8);
		f[2] = (byte) len;
		f[3] = (byte) (code >> 8);
		f[4] = (byte) code;
		System.arraycopy(data, 0, f, 5, data.length);
		f[len + 3] = 0x03;
		byte lrc = 0;
		for (int k = 1; k < len + 4; k++) {
			lrc ^= f[k];
		}
		f[len + 4] = lrc;
		return f;
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
