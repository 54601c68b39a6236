/*
 * Builds and parses the frame layout above. pack wraps a code and data with STX, LEN, ETX and the
 * LRC. readFrame pulls bytes from a ByteSource, resynchronises on STX, checks LEN, ETX and LRC,
 * and returns the code and data as a Frame. lrc is the XOR helper both of them share.
 */
package com.newland.mtypex.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The one frame format of every link (K21 serial, Bluetooth, audio):
 * <pre>
 * STX(0x02) | LEN(2, big endian: bytes of CODE and DATA) | CODE(2) | DATA | ETX(0x03) | LRC
 * </pre>
 * LRC is the XOR of LEN through ETX. The DATA of a device frame starts with a two-character
 * answer code: "00" success, "NT" an interim notification, "TO" the device's own wait ran out,
 * anything else an error code.
 * Code {@link #CANCEL_CODE} asks the device to drop the running command; code
 * {@link #EVENT_CODE} carries an event the device reports while no command runs.
 */
public class DeviceTransport {
	public static final int STX = 0x02;
	public static final int ETX = 0x03;
	public static final int CANCEL_CODE = 0xFFFF;
	public static final int EVENT_CODE = 0xFFFE;
	public static final String SUCCESS = "00";
	public static final String NOTIFY = "NT";
	public static final String TIMEOUT = "TO";

	/** Reads exactly len bytes into buf at off. */
	public interface ByteSource {
		void readFully(byte[] buf, int off, int len) throws IOException;
	}

	/** A frame read from the link. */
	public static class Frame {
		private final int code;
		private final byte[] data;

		public Frame(int code, byte[] data) {
			this.code = code;
			this.data = data;
		}

		public int getCode() {
			return code;
		}

		public byte[] getData() {
			return data;
		}
	}

	public byte[] pack(int code, byte[] data) {
		if (data == null) {
			data = new byte[0];
		}
		// LEN counts the two code bytes plus the data: two data bytes give LEN 4.
		int len = data.length + 2;
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + 5);
		out.write(STX);
		// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the shift writes the high
		// byte first.
		out.write(len >> 8);
		out.write(len);
		out.write(code >> 8);
		out.write(code);
		out.write(data, 0, data.length);
		out.write(ETX);
		byte[] frame = out.toByteArray();
		byte[] full = new byte[frame.length + 1];
		System.arraycopy(frame, 0, full, 0, frame.length);
		// Skips STX at index 0. For pack(0x0103, {05, 00}), the XOR of 00 04 01 03 05 00 03 gives
		// an LRC of 0x00, so the XOR of the whole frame equals STX.
		full[frame.length] = lrc(frame, 1, frame.length - 1);
		return full;
	}

	/** Skips bytes until STX, then reads one whole frame; a bad ETX or LRC throws IOException. */
	public Frame readFrame(ByteSource in) throws IOException {
		byte[] one = new byte[1];
		do {
			in.readFully(one, 0, 1);
		} while (one[0] != STX);
		byte[] head = new byte[2];
		in.readFully(head, 0, 2);
		int len = ((head[0] & 0xFF) << 8) | (head[1] & 0xFF);
		// A LEN below 2 cannot hold the code, so it is rejected before any allocation.
		if (len < 2) {
			throw new IOException("bad frame length " + len);
		}
		byte[] rest = new byte[len + 2];
		in.readFully(rest, 0, rest.length);
		if (rest[len] != ETX) {
			throw new IOException("frame without ETX");
		}
		// Combines the XOR of the two LEN bytes with the XOR of CODE, DATA and ETX, and compares
		// it with the received LRC at rest[len + 1].
		byte check = (byte) (lrc(head, 0, 2) ^ lrc(rest, 0, len + 1));
		if (check != rest[len + 1]) {
			throw new IOException("frame LRC mismatch");
		}
		// DATA is what follows the two code bytes, so its length is LEN minus 2; a LEN of 2 gives
		// an empty array.
		byte[] data = new byte[len - 2];
		System.arraycopy(rest, 2, data, 0, data.length);
		return new Frame(((rest[0] & 0xFF) << 8) | (rest[1] & 0xFF), data);
	}

	private static byte lrc(byte[] b, int off, int len) {
		byte x = 0;
		for (int i = off; i < off + len; i++) {
			x ^= b[i];
		}
		return x;
	}
}
