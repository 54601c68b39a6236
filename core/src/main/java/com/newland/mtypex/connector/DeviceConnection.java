/*
 * An open link to a device: outgoing frames pass through write, while parsed incoming frames and
 * the end of the link reach the single listener that is set.
 */
package com.newland.mtypex.connector;

import com.newland.mtypex.transport.DeviceTransport;

import java.io.IOException;

/**
 * An open link to a device: frames go out with {@link #write}, frames read from the link and the
 * link's end reach the {@link FrameListener}.
 */
public interface DeviceConnection {

	interface FrameListener {
		void onFrame(DeviceTransport.Frame frame);

		void onClosed();
	}

	DeviceTransport getTransport();

	void setFrameListener(FrameListener listener);

	void write(byte[] data) throws IOException;

	boolean isClosed();

	void close();
}
