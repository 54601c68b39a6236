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

	/** A service with no terminal behind it is not valid. */
	public NlManager(Terminal terminal) {
		this.terminal = terminal;
	}

	public boolean isValid() {
		return terminal != null;
	}

	public boolean connect(boolean strictMode) {
		connected = terminal != null;
		return connected;
	}

	public int setconfig(int baudrate, int flowControl, byte[] config) {
		return connected ? 0 : -1;
	}

	/** Reads up to len bytes, waiting up to timeout seconds for all of them. */
	public int read(byte[] buf, int len, int timeout) {
		if (!connected) {
			return FORCE_DISCONNECT;
		}
		return terminal.read(buf, len, timeout * 1000L);
	}

	public int write(byte[] data, int len, int timeout) {
		if (!connected) {
			return FORCE_DISCONNECT;
		}
		terminal.receive(data, len);
		return len;
	}

	public void disconnect() {
		connected = false;
	}
}
