/*
 * Wraps a connected Bluetooth socket as a link, filling each read completely and writing each
 * frame whole.
 */
package com.newland.mtypex.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.newland.mtypex.connector.AbstractDeviceConnection;
import com.newland.mtypex.transport.DeviceTransport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A link over a connected RFCOMM socket; reads block until the bytes arrive or the socket closes.
 */
class BlueToothConnection extends AbstractDeviceConnection {
	private final BluetoothSocket socket;
	private final InputStream in;
	private final OutputStream out;

	BlueToothConnection(DeviceTransport transport, BluetoothSocket socket) throws IOException {
		super(transport);
		this.socket = socket;
		in = socket.getInputStream();
		out = socket.getOutputStream();
		// Started only once both streams are held.
		start();
	}

	@Override
	protected int read(byte[] buf) throws IOException {
		return read(buf, 0, buf.length);
	}

	@Override
	protected int read(byte[] buf, int offset, int len) throws IOException {
		int done = 0;
		// Repeats partial reads until len bytes are in, so 10 bytes arriving as 4 and 6 make one
		// read of 10.
		while (done < len) {
			int n = in.read(buf, offset + done, len - done);
			if (n < 0) {
				throw new IOException("bluetooth link closed");
			}
			done += n;
		}
		return done;
	}

	@Override
	public void drainInput(int length) throws IOException {
		// Skips no more than is already available, so it never waits for bytes.
		in.skip(Math.min(length, in.available()));
	}

	@Override
	public synchronized void write(byte[] data) throws IOException {
		out.write(data);
		out.flush();
	}

	@Override
	protected void onClose() {
		try {
			// Closing the socket also unblocks a pending read with an error.
			socket.close();
		} catch (IOException e) {
			// already gone
		}
	}
}
