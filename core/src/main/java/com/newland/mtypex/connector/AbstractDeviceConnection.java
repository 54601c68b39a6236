/*
 * Runs one link on a dedicated reader thread. start launches readLoop, which feeds the transport's
 * frame parser through a ByteSource that retries read timeouts while the link is open, and passes
 * each parsed frame to the current listener. Subclasses supply the raw reads and onClose. close is
 * shared by the reader, which calls it on any IOException, and by outside callers, and the closed
 * flag makes the shutdown run only once.
 */
package com.newland.mtypex.connector;

import com.newland.mtypex.transport.DeviceTransport;

import java.io.IOException;

/**
 * A link read by its own thread: {@link #start} begins reading whole frames through the
 * transport and hands each to the frame listener; an IO failure or {@link #close} ends the link
 * once and tells the listener.
 */
public abstract class AbstractDeviceConnection implements DeviceConnection {

	/** Thrown by a read that got fewer bytes than asked for in its time. */
	public static class ReadTimeoutException extends IOException {
		public ReadTimeoutException(String message) {
			super(message);
		}
	}

	private final DeviceTransport transport;
	private volatile FrameListener listener;
	private volatile boolean closed;
	private Thread reader;

	public AbstractDeviceConnection(DeviceTransport transport) {
		this.transport = transport;
	}

	protected abstract int read(byte[] buf) throws ReadTimeoutException, IOException;

	protected abstract int read(byte[] buf, int offset, int len) throws ReadTimeoutException, IOException;

	public abstract void drainInput(int length) throws IOException;

	/** Releases the link's own resources. */
	protected abstract void onClose();

	@Override
	public DeviceTransport getTransport() {
		return transport;
	}

	@Override
	public void setFrameListener(FrameListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	public synchronized void start() {
		// A second start is a no-op, so only one thread ever consumes the link's bytes.
		if (reader != null) {
			return;
		}
		reader = new Thread(new Runnable() {
			@Override
			public void run() {
				readLoop();
			}
		}, "device-reader");
		// Daemon, so a reader blocked on the link does not keep the process alive.
		reader.setDaemon(true);
		reader.start();
	}

	private void readLoop() {
		DeviceTransport.ByteSource source = new DeviceTransport.ByteSource() {
			@Override
			public void readFully(byte[] buf, int off, int len) throws IOException {
				// A ReadTimeoutException just loops; once closed is set, the next pass throws
				// IOException, which ends readLoop.
				while (true) {
					if (closed) {
						throw new IOException("connection closed");
					}
					try {
						// A one-byte read into a one-byte buffer, as the STX scan does, uses the
						// single-argument read; every other read uses the offset form.
						if (len == 1 && off == 0 && buf.length == 1) {
							read(buf);
						} else {
							read(buf, off, len);
						}
						return;
					} catch (ReadTimeoutException e) {
						// nothing arrived in time: keep waiting while the link is open
					}
				}
			}
		};
		try {
			while (!closed) {
				DeviceTransport.Frame frame = transport.readFrame(source);
				FrameListener l = listener;
				if (l != null) {
					l.onFrame(frame);
				}
			}
		} catch (IOException e) {
			// Any IOException, whether a bad frame or the closed link, ends the link here; if
			// close already ran, this call returns at once.
			close();
		}
	}

	@Override
	public void close() {
		// Check-and-set under the lock, so onClose and onClosed run only for the first caller,
		// whether that is the reader thread or a user.
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
		}
		try {
			onClose();
		} finally {
			// In finally, so the listener hears of the end even when onClose throws.
			FrameListener l = listener;
			if (l != null) {
				l.onClosed();
			}
		}
	}
}
