/*
 * Stand-in (test double): the device platform's "k21_service" system service, the serial link to
 * the K21 secure module. Here it is wired to the simulated terminal in standin.Terminal.
 */
package android.newland;

import standin.Terminal;

public class NlManager {
	/** What read and write give once the link was cut from the other end. */
	public static final int FORCE_DISCONNECT = -202;

	private final Terminal terminal;
	private volatile boolean connected;
	private volatile boolean configured;
	private volatile boolean cut;

	/** A service with no terminal behind it is not valid. */
	public NlManager(Terminal terminal) {
		this.terminal = terminal;
	}

	public boolean isValid() {
		return terminal != null;
	}

	/** Fails while the terminal is off; in strict mode also while it sleeps. */
	public boolean connect(boolean strictMode) {
		connected = terminal != null && terminal.board.wake(strictMode);
		configured = false;
		cut = false;
		return connected;
	}

	/** The port carries nothing until it is configured. */
	public int setconfig(int baudrate, int flowControl, byte[] config) {
		configured = connected && baudrate > 0 && config != null && config.length > 0;
		return configured ? 0 : -1;
	}

	/** The terminal's end drops the link: read and write give FORCE_DISCONNECT from now on. */
	public void cut() {
		cut = true;
	}

	/** Reads up to len bytes, waiting up to timeout seconds for all of them. */
	public int read(byte[] buf, int len, int timeout) {
		if (!connected || cut) {
			return FORCE_DISCONNECT;
		}
		if (!configured) {
			return -1;
		}
		return terminal.read(buf, len, timeout * 1000L);
	}

	public int write(byte[] data, int len, int timeout) {
		if (!connected || cut) {
			return FORCE_DISCONNECT;
		}
		if (!configured) {
			return -1;
		}
		terminal.receive(data, len);
		return len;
	}

	public void disconnect() {
		connected = false;
	}
}
