/*
 * Stand-in (test double): an ME-series reader on the audio jack. It demodulates the bit wave the
 * SDK plays (Robolectric's AudioTrack data listener: 8-bit stereo, 48000 frames/s), hands the
 * frames to the simulated terminal and plays the terminal's answers back into the microphone line
 * (Robolectric's AudioRecord source: 16-bit mono) as tone bursts: a lead tone, then each byte as a
 * 1 marker period and eight bit periods (MSB first, 0 = 2400 Hz, 1 = 3400 Hz), a 0 period, silence.
 */
package standin;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

public class AudioPeer implements ShadowAudioTrack.OnAudioDataWrittenListener, ShadowAudioRecord.AudioRecordSource {
	private static final int RATE = 48000;
	/** Frame bytes sent in one burst (the SDK's decoder takes up to 3200 bits). */
	private static final int CHUNK = 200;
	private final Terminal terminal;
	private final ArrayDeque<short[]> toHost = new ArrayDeque<short[]>();
	private int played;

	public AudioPeer(Terminal terminal) {
		this.terminal = terminal;
		ShadowAudioTrack.addAudioDataListener(this);
		ShadowAudioRecord.setSource(this);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				answer();
			}
		}, "audio-peer");
		t.setDaemon(true);
		t.start();
	}

	/** Puts the reader's plug into the jack, or pulls it out. */
	public void plug(Context context, boolean in) {
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(in);
	}

	/**
	 * A tone burst of the bytes as given (the caller appends the check byte), with periods scale
	 * times as long as at 48 kHz.
	 */
	public static short[] pulses(int scale, byte... bytes) {
		short[] out = new short[((40 + bytes.length * 9 + 1) * 20 + 480) * scale];
		int i = 0;
		for (int k = 0; k < 40; k++) {
			i = period(out, i, 20 * scale);
		}
		for (byte b : bytes) {
			i = period(out, i, 14 * scale);
			for (int k = 7; k >= 0; k--) {
				i = period(out, i, ((b >> k) & 1) == 1 ? 14 * scale : 20 * scale);
			}
		}
		i = period(out, i, 20 * scale);
		return Arrays.copyOf(out, i + 480 * scale);
	}

	private static int period(short[] out, int i, int width) {
		for (int k = 0; k < width; k++) {
			out[i++] = (short) (k < width / 2 ? 12000 : -12000);
		}
		return i;
	}

	@Override
	public void onAudioDataWritten(AudioTrack track, byte[] pcm, AudioFormat format) {
		byte[] data = format.getEncoding() == AudioFormat.ENCODING_PCM_8BIT && format.getChannelCount() == 2
				? demodulate(pcm) : null;
		if (data != null && data.length > 0) {
			terminal.receive(data, data.length);
		}
	}

	/** The data of the first bit-wave frame with a right check byte in 8-bit stereo pcm, or null. */
	public static byte[] demodulate(byte[] pcm) {
		// Period widths (rising edge to rising edge) of the left channel, as bits: 1, 0 or -1.
		int[] bits = new int[pcm.length / 2];
		int n = 0;
		int last = -1;
		for (int f = 1; f < pcm.length / 2; f++) {
			if ((pcm[2 * f] & 0xFF) > 128 && (pcm[2 * f - 2] & 0xFF) <= 128) {
				int w = f - last;
				bits[n++] = last < 0 ? -1 : w >= 12 && w <= 16 ? 1 : w >= 17 && w <= 23 ? 0 : -1;
				last = f;
			}
		}
		for (int i = 1; i < n; i++) {
			byte[] data = bits[i] == 1 && bits[i - 1] == 0 ? frame(bits, i, n) : null;
			if (data != null) {
				return data;
			}
		}
		return null;
	}

	/** The data of the bit-wave frame at bits[i], or null when its check byte is wrong. */
	private static byte[] frame(int[] bits, int i, int n) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int check = 0;
		for (; i + 9 <= n && bits[i] == 1; i += 9) {
			int b = 0;
			for (int k = 1; k <= 8; k++) {
				if (bits[i + k] < 0) {
					return null;
				}
				b = (b << 1) | bits[i + k];
			}
			bytes.write(b);
			check ^= b;
		}
		byte[] all = bytes.toByteArray();
		return all.length == 0 || check != 0 ? null : Arrays.copyOf(all, all.length - 1);
	}

	private void answer() {
		byte[] stx = new byte[1];
		byte[] len = new byte[2];
		while (true) {
			if (terminal.read(stx, 1, 1000) < 1 || stx[0] != 0x02 || terminal.read(len, 2, 1000) < 2) {
				continue;
			}
			byte[] rest = new byte[(((len[0] & 0xFF) << 8) | (len[1] & 0xFF)) + 2];
			terminal.read(rest, rest.length, 1000);
			byte[] frame = Terminal.concat(Terminal.concat(stx, len), rest);
			for (int off = 0; off < frame.length; off += CHUNK) {
				int n = Math.min(frame.length - off, CHUNK);
				byte[] chunk = Arrays.copyOf(Arrays.copyOfRange(frame, off, off + n), n + 1);
				for (int k = 0; k < n; k++) {
					chunk[n] ^= chunk[k];
				}
				play(pulses(1, chunk));
			}
		}
	}

	/** Plays pcm into the microphone line. */
	public synchronized void play(short[] pcm) {
		toHost.add(pcm);
		notifyAll();
	}

	/** Gives what the reader plays, else silence after the time the samples last. */
	@Override
	public synchronized int readInShortArray(short[] buf, int off, int size, boolean blocking) {
		if (toHost.isEmpty()) {
			try {
				wait(size * 1000L / RATE + 1);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		int n = 0;
		while (n < size && !toHost.isEmpty()) {
			short[] head = toHost.peek();
			int k = Math.min(size - n, head.length - played);
			System.arraycopy(head, played, buf, off + n, k);
			n += k;
			played += k;
			if (played == head.length) {
				toHost.poll();
				played = 0;
			}
		}
		Arrays.fill(buf, off + n, off + size, (short) 0);
		return size;
	}
}
