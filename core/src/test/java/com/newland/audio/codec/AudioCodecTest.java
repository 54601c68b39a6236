/*
 * Robolectric tests of the audio codec. The first test feeds synthetic pulse trains from AudioPeer
 * to ToneDecoder.decodePulses and checks the decoded bytes, the channel choice and the result
 * codes. The second drives an AudioSender against a ShadowAudioTrack listener that records each
 * PCM buffer written and can block one write. With that it checks sendAudio and encodeBit output
 * lengths, the frame flag byte, the order of overlapping writes, and a stop that arrives during
 * track setup. DeviceTransport packs and re-parses the test frames.
 */
package com.newland.audio.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.newland.audio.model.signal.wave.DecodeResult;
import com.newland.audio.model.signal.wave.WaveMode;
import com.newland.audio.model.signal.wave.WaveType;
import com.newland.audio.model.signal.wave.WaveUsage;
import com.newland.mtypex.transport.DeviceTransport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.AudioPeer;

@RunWith(RobolectricTestRunner.class)
public class AudioCodecTest {

	/**
	 * Joins two PCM buffers so a single decode call sees two pulse trains back to back.
	 */
	private static short[] concat(short[] a, short[] b) {
		short[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	private static DecodeResult decode(short[] pcm) {
		return ToneDecoder.decodePulses(pcm, 0, pcm.length, 0);
	}

	@Test
	public void c22_decodePulsesBitsAndChannel() {
		// 48 kHz widths (channel 1) and twice as long (channel 3) give the same bytes.
		short[] ch1 = AudioPeer.pulses(1, (byte) 0x12, (byte) 0xA5, (byte) (0x12 ^ 0xA5));
		DecodeResult r = decode(ch1);
		// Code 0 is a good decode; the third byte passed to pulses is the XOR check of the first
		// two (0x12 ^ 0xA5 = 0xB7) and is not returned as data.
		assertEquals(0, r.getCode());
		assertArrayEquals(new byte[] {0x12, (byte) 0xA5}, r.getData());
		r = decode(AudioPeer.pulses(2, (byte) 0x12, (byte) 0xA5, (byte) (0x12 ^ 0xA5)));
		assertEquals(0, r.getCode());
		assertArrayEquals(new byte[] {0x12, (byte) 0xA5}, r.getData());
		// Two trains in one buffer: the one with more exactly timed periods (0 bits) wins ...
		r = decode(concat(AudioPeer.pulses(1, (byte) 0x0F, (byte) 0xF0, (byte) 0xFF),
				AudioPeer.pulses(2, (byte) 0, (byte) 0, (byte) 0)));
		assertArrayEquals(new byte[] {0, 0}, r.getData());
		// ... and on a tie the lower channel.
		r = decode(concat(AudioPeer.pulses(2, (byte) 0x0F, (byte) 0xF0, (byte) 0xFF),
				AudioPeer.pulses(1, (byte) 0xF0, (byte) 0x0F, (byte) 0xFF)));
		assertArrayEquals(new byte[] {(byte) 0xF0, 0x0F}, r.getData());
		// A check byte of 0x00 instead of 0xB7 must give code 2, and a train with a single byte
		// must give 1.
		assertEquals(2, decode(AudioPeer.pulses(1, (byte) 0x12, (byte) 0xA5, (byte) 0x00)).getCode());
		assertEquals(1, decode(AudioPeer.pulses(1, (byte) 0x12)).getCode());
		// Starts at sample 700 (40 * 20 - 100), cutting off the start of the train, which must
		// give -1.
		assertEquals(-1, decode(Arrays.copyOfRange(ch1, 40 * 20 - 100, ch1.length)).getCode());
	}

	@Test
	public void c22_playbackSendAudioAndEncodeBit() throws Exception {
		final BlockingQueue<byte[]> played = new LinkedBlockingQueue<byte[]>();
		final AtomicBoolean hold = new AtomicBoolean();
		// writing signals that a held write has begun; release lets that write return.
		final Semaphore writing = new Semaphore(0), release = new Semaphore(0);
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> {
			played.add(pcm);
			// getAndSet(false) makes only the first write after hold is set block.
			if (hold.getAndSet(false)) { // this write blocks until the test releases it
				writing.release();
				release.acquireUninterruptibly();
			}
		});
		AudioSender sender = new AudioSender(null, false, new byte[0], WaveType.NOT_USED, WaveMode.NOT_USED,
				WaveUsage.USED, false, false, 0);
		sender.startPlayback();
		// Polls up to 100 times at 10 ms for the playback thread to report playing.
		for (int i = 0; i < 100 && !sender.isPlaying(); i++) {
			Thread.sleep(10);
		}
		assertTrue(sender.isPlaying());
		try {
			byte[] data = {0x31, 0x32, 0x33};
			int len = sender.sendAudio(data);
			byte[] pcm = next(played);
			// sendAudio returns the length of the PCM it queued, and the peer must demodulate that
			// PCM back to the same three bytes.
			assertEquals(len, pcm.length);
			assertArrayEquals(data, AudioPeer.demodulate(pcm));

			DeviceTransport transport = new DeviceTransport();
			byte[] cmd = transport.pack(0x0103, new byte[] {0x05, 0x00});
			// Index 5 is the first DATA byte, after STX, two LEN bytes and two CODE bytes;
			// cmd.length - 1 is the LRC.
			int flag = 5;
			len = sender.encodeBit(cmd, flag, cmd.length - 1, true);
			// 0x05 | 0x40 = 0x45; read must still parse the frame, so the LRC was rewritten along
			// with the flag.
			assertEquals(0x45, cmd[flag]);
			assertArrayEquals(new byte[] {0x45, 0x00}, read(transport, cmd).getData());
			// Lead of 200 periods (8000 bytes), then per byte of cmd and its check byte (the XOR of
			// a whole frame is STX) a marker and 8 bits (1 = 14, 0 = 20 frames), a final 0.
			byte[] sent = Arrays.copyOf(cmd, cmd.length + 1);
			sent[cmd.length] = DeviceTransport.STX;
			int frames = 20;
			for (byte b : sent) {
				// Per byte: 14 + 8 * 14 frames plus 6 for each 0 bit, so 0x00 costs 174 and 0x02
				// costs 168; the starting 20 is the final 0.
				frames += 14 + 8 * 14 + 6 * (8 - Integer.bitCount(b & 0xFF));
			}
			pcm = next(played);
			// Two bytes per frame, on top of the 8000-byte lead.
			assertEquals(8000 + frames * 2, len);
			assertEquals(len, pcm.length);
			assertArrayEquals(cmd, AudioPeer.demodulate(pcm));

			// Four N/P passes and no bit wave; the last pass leaves the flag at orig | 0x10.
			cmd = transport.pack(0x0103, new byte[] {0x05, 0x00});
			len = sender.encodeBit(cmd, flag, cmd.length - 1, false);
			// 0x05 | 0x10 = 0x15 once the fourth pass has run.
			assertEquals(0x15, cmd[flag]);
			assertArrayEquals(new byte[] {0x15, 0x00}, read(transport, cmd).getData());
			assertEquals(8000 + 2 * (cmd.length * 160 + 400) + 2 * (cmd.length * 200 + 400), len);
			byte[] four = next(played);
			assertNull(AudioPeer.demodulate(four));
			// Each pass carries its own flag: from 05 they are 35 25 05 15, from 15 they are 35 35 05 15.
			cmd = transport.pack(0x0103, new byte[] {0x15, 0x00});
			sender.encodeBit(cmd, flag, cmd.length - 1, false);
			// From flag 0x15 the pass flags differ (35 35 05 15 against 35 25 05 15), so the
			// four-pass audio must differ.
			assertFalse(Arrays.equals(four, next(played)));

			// A buffer handed over while the last one is being written is played after it.
			hold.set(true);
			sender.sendAudio(new byte[] {0x34});
			assertTrue(writing.tryAcquire(2, TimeUnit.SECONDS));
			new Thread(() -> sender.sendAudio(new byte[] {0x35})).start();
			// Gives the second thread time to hand over its buffer before the held write is
			// released.
			Thread.sleep(100);
			release.release();
			assertArrayEquals(new byte[] {0x34}, AudioPeer.demodulate(next(played)));
			assertArrayEquals(new byte[] {0x35}, AudioPeer.demodulate(next(played)));
		} finally {
			sender.stopPlayback();
		}
		assertFalse(sender.isPlaying());

		// Stopped while it sets up its track (writing the lead-in): it does not start playing.
		AudioSender late = new AudioSender(null, true, new byte[0], WaveType.NOT_USED, WaveMode.NOT_USED,
				WaveUsage.USED, false, false, 0);
		hold.set(true);
		late.startPlayback();
		assertTrue(writing.tryAcquire(2, TimeUnit.SECONDS));
		// Releases the held lead-in write 200 ms later, so stopPlayback runs while setup is still
		// blocked.
		CompletableFuture.delayedExecutor(200, TimeUnit.MILLISECONDS).execute(release::release);
		late.stopPlayback();
		// Waits past the release so setup can finish before checking that playback never started.
		Thread.sleep(300);
		assertFalse(late.isPlaying());
	}

	/** The next buffer played; like any caller, waits until it has played before queuing another. */
	private static byte[] next(BlockingQueue<byte[]> played) throws InterruptedException {
		byte[] pcm = played.poll(2, TimeUnit.SECONDS);
		// Sleeps for the buffer's play time at 96000 bytes per second; 8000 bytes wait 83 ms.
		Thread.sleep(pcm.length * 1000L / 96000);
		return pcm;
	}

	private static DeviceTransport.Frame read(DeviceTransport transport, byte[] frame) throws Exception {
		final ByteArrayInputStream in = new ByteArrayInputStream(frame);
		return transport.readFrame((buf, off, n) -> {
			// A short read means the frame ran out; throwing makes readFrame fail instead of
			// waiting for more bytes.
			if (in.read(buf, off, n) != n) {
				throw new EOFException();
			}
		});
	}
}
