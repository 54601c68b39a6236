/*
 * Carries frames over the audio jack. The constructor opens recording, starts a recorder thread,
 * plays a preamble and checks playback before the link starts. The recorder thread splits the
 * input into tone bursts, decodes them and appends the bytes to a buffer that read waits on. write
 * plays one frame at a time, spacing frames by their estimated play time. Unplugging or a
 * recording failure closes the link and tells the state listener.
 */
package com.newland.mtypex.audioport;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.cswiper.driver.CSwiperController;
import com.cswiper.driver.CSwiperController.CSwiperStateChangedListener;
import com.newland.audio.codec.AudioSender;
import com.newland.audio.codec.ToneDecoder;
import com.newland.audio.model.signal.wave.DecodeResult;
import com.newland.audio.model.signal.wave.WaveMode;
import com.newland.audio.model.signal.wave.WaveType;
import com.newland.audio.model.signal.wave.WaveUsage;
import com.newland.mtype.DeviceOutofLineException;
import com.newland.mtypex.connector.AbstractDeviceConnection;
import com.newland.mtypex.transport.DeviceTransport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A link over the audio jack: frames go out as the bit wave of an {@link AudioSender}; the
 * microphone line is recorded (16-bit mono, 48 kHz), cut into tone bursts at silences and each
 * burst decoded by {@link ToneDecoder}. Pulling the plug ends the link.
 */
class AudioPortConnection extends AbstractDeviceConnection implements Runnable {
	/**
	 * Samples per second in both directions; a 16-bit mono stream thus carries 96000 bytes a
	 * second.
	 */
	private static final int RATE = 48000;
	/** Quiet samples (5 ms) that end a tone burst. */
	private static final int GAP = 240;
	/** Time the play thread may take to pick up a queued buffer. */
	private static final int PICKUP_MS = 50;

	private final CSwiperStateChangedListener listener;
	private final AudioManager audioManager;
	private final AudioSender sender;
	private final AudioRecord record;
	/**
	 * Decoded bytes waiting for read. The recorder thread writes them and the link's reader takes
	 * them, and its monitor is also the wait signal.
	 */
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	/**
	 * Serialises write calls so that one writer at a time reads and sets busyUntil.
	 */
	private final Object sending = new Object();
	/**
	 * Cleared by onClose; it stops the recorder loop and ends waits in read.
	 */
	private volatile boolean running = true;
	/**
	 * Touched only on the recorder thread, so it needs no lock.
	 */
	private boolean ready;
	/**
	 * When the last played frame should have finished; guarded by sending.
	 */
	private long busyUntil;

	AudioPortConnection(DeviceTransport transport, Context context, AudioManager audioManager,
			CSwiperStateChangedListener listener) throws Exception {
		super(transport);
		this.listener = listener;
		this.audioManager = audioManager;
		// The buffer is in bytes: RATE / 5 is 9600, a tenth of a second of 16-bit mono, unless the
		// platform minimum is larger.
		record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(RATE / 5,
						AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
		// A failed AudioRecord is released and reported before any thread starts.
		if (record.getState() != AudioRecord.STATE_INITIALIZED) {
			record.release();
			throw fail(AudioRecord.ERROR, "audio input cannot be opened");
		}
		// The preamble (lead tone and an empty frame) wakes the reader.
		sender = new AudioSender(context, true, new byte[0], WaveType.NOT_USED, WaveMode.NOT_USED,
				WaveUsage.USED, false, false, 0);
		// Recording and the recorder thread start before playback, so the reader's reply to the
		// preamble can be heard.
		record.startRecording();
		Thread recorder = new Thread(this, "audio-recorder");
		recorder.setDaemon(true);
		recorder.start();
		sender.startPlayback();
		// Polls up to 100 times at 10 ms, about one second, for playback to begin.
		for (int i = 0; i < 100 && !sender.isPlaying(); i++) {
			Thread.sleep(10);
		}
		if (!sender.isPlaying()) {
			// The recorder thread is already running, so the link is closed before failing.
			close();
			throw fail(AudioTrack.ERROR, "audio output cannot be opened");
		}
		// The link starts only after both directions work.
		start();
	}

	private DeviceOutofLineException fail(int code, String message) {
		// The listener hears the code and message; the exception is returned for the caller to
		// throw.
		listener.onError(code, message);
		return new DeviceOutofLineException(message);
	}

	/** Records until the link ends; tells the listener when the plug is pulled or recording fails. */
	@Override
	public void run() {
		// 2400 samples, or 50 ms per read, which also sets how often the plug is checked.
		short[] chunk = new short[RATE / 20];
		// Up to 192000 samples, or four seconds, per burst; a longer tone is cut and decoded in
		// pieces.
		short[] burst = new short[RATE * 4];
		int n = 0;
		int quiet = 0;
		try {
			while (running) {
				if (!audioManager.isWiredHeadsetOn()) {
					listener.onDeviceUnplugged();
					close();
					return;
				}
				int got = record.read(chunk, 0, chunk.length);
				// A negative count is the platform's error code, passed on as it is.
				if (got < 0) {
					listener.onError(got, "audio input failed");
					close();
					return;
				}
				for (int i = 0; i < got; i++) {
					boolean loud = Math.abs(chunk[i]) > 1000;
					// Silence before a burst is skipped, so each burst starts at its first loud
					// sample.
					if (n == 0 && !loud) {
						continue;
					}
					burst[n++] = chunk[i];
					quiet = loud ? 0 : quiet + 1;
					// A burst ends after 240 quiet samples in a row or when the buffer is full;
					// its trailing quiet samples stay in it.
					if (quiet >= GAP || n == burst.length) {
						decode(burst, n);
						n = 0;
						quiet = 0;
					}
				}
			}
		} finally {
			// Runs on every exit, so this thread always stops and releases the recorder.
			record.stop();
			record.release();
		}
	}

	private void decode(short[] pcm, int n) {
		DecodeResult result = ToneDecoder.decodePulses(pcm, 0, n, 0);
		if (result.getCode() == -1) {
			return; // no lead tone: noise
		}
		// Code 2 is a CRC error and any other nonzero code a communication error; the burst's data
		// is dropped.
		if (result.getCode() != 0) {
			listener.onDecodeError(result.getCode() == 2 ? CSwiperController.DecodeResult.DECODE_CRC_ERROR
					: CSwiperController.DecodeResult.DECODE_COMM_ERROR);
			return;
		}
		byte[] data = result.getData();
		// The first burst that decodes cleanly marks the reader ready, once per link.
		if (!ready) {
			ready = true;
			listener.onDeviceReady();
		}
		listener.onReceivedData(data, data.length);
		// Bytes are appended and waiting readers woken, so read takes them in arrival order.
		synchronized (received) {
			received.write(data, 0, data.length);
			received.notifyAll();
		}
	}

	@Override
	protected int read(byte[] buf) throws ReadTimeoutException, IOException {
		return read(buf, 0, buf.length);
	}

	/** Takes len received bytes, or none when they don't come within 200 ms. */
	@Override
	protected int read(byte[] buf, int offset, int len) throws ReadTimeoutException, IOException {
		// All or nothing: it waits until at least len bytes are buffered, then takes exactly len;
		// on timeout the buffered bytes stay for the next call.
		synchronized (received) {
			long deadline = System.currentTimeMillis() + 200;
			while (received.size() < len) {
				long left = deadline - System.currentTimeMillis();
				// Closing the link ends the wait at once with the same timeout exception.
				if (left <= 0 || !running) {
					throw new ReadTimeoutException("expect len : " + len + ", got : " + received.size());
				}
				try {
					received.wait(left);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			// The rest is written back: with five bytes buffered and len 3, two remain.
			byte[] all = received.toByteArray();
			System.arraycopy(all, 0, buf, offset, len);
			received.reset();
			received.write(all, len, all.length - len);
			return len;
		}
	}

	/** Plays the frame once the one before has been played out. */
	@Override
	public void write(byte[] data) throws IOException {
		if (!running) {
			throw new IOException("audio link closed");
		}
		synchronized (sending) {
			try {
				// Sleeps until the previous frame has had time to play out.
				long wait = busyUntil - System.currentTimeMillis();
				if (wait > 0) {
					Thread.sleep(wait);
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			int bytes = sender.sendAudio(data);
			// The play time treats the count as 16-bit mono at RATE: 9600 bytes give 100 ms, plus
			// 50 ms pickup, so the next write waits 150 ms.
			busyUntil = System.currentTimeMillis() + PICKUP_MS + bytes * 1000L / (RATE * 2);
		}
	}

	@Override
	public void drainInput(int length) {
		// Drops everything buffered, whatever length is asked.
		synchronized (received) {
			received.reset();
		}
	}

	@Override
	protected void onClose() {
		// The recorder thread sees running cleared on its next pass and releases the recorder
		// itself.
		running = false;
		sender.stopPlayback();
	}
}
