/*
 * Adapts a K21 service handle to the byte-stream connection base class: each read and write goes
 * straight to the manager, and the returned count is checked against the requested length. A count
 * of -202 becomes an IOException, a short read becomes a ReadTimeoutException, and a short write
 * becomes an IOException. Pending input is drained when the object is constructed and again on
 * close, before the manager disconnects.
 */
package com.newland.mtypex.k21;

import android.newland.NlManager;

import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.util.Dump;
import com.newland.mtypex.connector.AbstractDeviceConnection;
import com.newland.mtypex.transport.DeviceTransport;

import java.io.IOException;

public class K21Communicator extends AbstractDeviceConnection {
    private DeviceLogger traceLog = DeviceLoggerFactory
            .getLogger(K21Communicator.class);
	/**
	 * Used as the timeout for every manager read here, including drains; writes pass 0 instead.
	 */
	private static final int READ_TIMEOUT = 1; // 默认读取超时时间
	/**
	 * Count the manager returns instead of a length on a forced disconnect; it is checked before
	 * the length comparison, so it surfaces as an IOException rather than a timeout.
	 */
	private static final int FORCE_DISCONNECT_CODE = -202;

	private DeviceLogger log = DeviceLoggerFactory.getLogger(K21Communicator.class);
	private NlManager manager;
	public K21Communicator(DeviceTransport transport, NlManager manager) {
		super(transport);
		this.manager = manager;
		// Stale bytes are discarded before start(); a failure here is only printed, and
		// construction continues.
		try {
            drainInput(256);
        } catch (IOException e) {
            e.printStackTrace();
        }
		start();
	}

	@Override
	protected void onClose() {
	    log.debug("NlManager service has no close operation");
	    try {
	        // Draining comes before disconnect, and any IOException is swallowed, so close never
	        // throws from here.
	        drainInput(256);
	        manager.disconnect();
        } catch (IOException e) {
        }
	}

	@Override
	protected int read(byte[] buf) throws ReadTimeoutException, IOException {
		int readLen = manager.read(buf, buf.length, READ_TIMEOUT);
		if (readLen == FORCE_DISCONNECT_CODE) {
			traceLog.debug("force disconnect");
			throw new IOException("force disconnect");
		}
		// Any count short of the buffer, e.g. 3 of 8 bytes, becomes a timeout, and the partial
		// data is not returned to the caller.
		if (readLen != buf.length) {
			throw new ReadTimeoutException("read buffer timeout, expect len : "
					+ buf.length + ",but actual len : " + readLen);
		}
		return readLen;
	}

	@Override
	protected int read(byte[] buf, int offset, int len) throws ReadTimeoutException,
			IOException {
		byte[] buffer = new byte[len];
		int readLen = manager.read(buffer, len, READ_TIMEOUT);
		if (readLen == FORCE_DISCONNECT_CODE) {
			traceLog.debug("force disconnect");
			throw new IOException("force disconnect");
		}
		// The whole temporary buffer is copied and hex-dumped before the length check, so short
		// reads are logged too.
		System.arraycopy(buffer, 0, buf, offset, len);
        traceLog.debug(Dump.getHexDump(buf));
		if (readLen != len) {
			throw new ReadTimeoutException("read buffer timeout, expect len : "
					+ len + ",but actual len : " + readLen);
		}
		return readLen;
	}

	@Override
	public void write(byte[] data) throws IOException {
		int writeSize = manager.write(data, data.length, 0);
		if (writeSize == FORCE_DISCONNECT_CODE) {
			traceLog.debug("force disconnect");
			throw new IOException("force disconnect");
		}
		// A partial write, e.g. 10 of 16 bytes, is reported as a failure, not retried.
		if (writeSize != data.length) {
			throw new IOException("write failed, expect len : " + data.length + ",but actual len : " + writeSize);
		}
	}

	// 读空残留数据，读满时继续清空
	@Override
	public void drainInput(int length) throws IOException {
        byte[] data = new byte[length];
        int readLen = manager.read(data, data.length, READ_TIMEOUT);
        // A full read, e.g. 256 of 256, means more may be waiting, so it recurses with 256-byte
        // reads until one returns fewer; the negative disconnect code also ends it.
        if (readLen >= data.length){
            drainInput(256);
        }
	}

}
