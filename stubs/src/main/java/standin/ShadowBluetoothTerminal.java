/*
 * Stand-in (test double): a Robolectric shadow of BluetoothDevice whose remote end is a simulated
 * terminal. Each RFCOMM socket it creates is served by the terminal attached to the device's
 * address: what the host writes reaches Terminal.receive, the terminal's answers feed the
 * socket's input. With no terminal at the address, connect fails as with an unreachable device.
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@Implements(BluetoothDevice.class)
public class ShadowBluetoothTerminal extends ShadowBluetoothDevice {
	private static final Map<String, Terminal> terminals = new ConcurrentHashMap<String, Terminal>();
	/** The one socket pump of each terminal: a new link ends the old one's pump. */
	private static final Map<Terminal, Thread> pumps = new ConcurrentHashMap<Terminal, Thread>();

	@RealObject
	private BluetoothDevice device;

	/** Puts the terminal at the Bluetooth address. */
	public static void attach(String address, Terminal terminal) {
		terminals.put(address, terminal);
	}

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
		// The UUID is ignored, so every socket reaches the terminal attached at the address,
		// whereas Android uses the UUID in an SDP lookup to find the remote service's RFCOMM
		// channel.
		return serve();
	}

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
		// The UUID is ignored here too, and the socket is served exactly like the secure one,
		// whereas Android makes this link without an authenticated link key.
		return serve();
	}

	private BluetoothSocket serve() {
		final BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowBluetoothSocket pipes = Shadow.extract(socket);
		final Terminal terminal = terminals.get(device.getAddress());
		if (terminal == null) {
			pipes.setConnectException(new IOException("no device at " + device.getAddress()));
			try {
				socket.close(); // a closed socket's connect throws the exception set
			} catch (IOException e) {
				// not open yet
			}
			return socket;
		}
		final InputStream fromHost = pipes.getOutputStreamSink();
		final OutputStream toHost = pipes.getInputStreamFeeder();
		final Thread pump = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buf = new byte[1024];
				boolean connected = false;
				try {
					while ((!connected || socket.isConnected()) && pumps.get(terminal) == Thread.currentThread()) {
						connected |= socket.isConnected();
						int n = fromHost.available();
						if (n > 0) {
							terminal.receive(buf, fromHost.read(buf, 0, Math.min(n, buf.length)));
						}
						n = terminal.read(buf, buf.length, 5);
						if (n > 0) {
							toHost.write(buf, 0, n);
							toHost.flush();
						}
					}
					toHost.close();
				} catch (IOException e) {
					// the host's end is gone
				}
			}
		}, "bluetooth-terminal");
		pump.setDaemon(true);
		Thread old = pumps.put(terminal, pump);
		if (old != null) {
			try {
				old.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		pump.start();
		return socket;
	}
}
