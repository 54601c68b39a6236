/*
 * End-to-end tests of MESeriesDriver over the audio jack against an AudioPeer driving a Terminal.
 * A proxy state listener records each callback name, with its enum argument, into heard, and
 * heard() drains that record between checks. The first test connects, checks the reset, echo and
 * serial number, sends a frame with a bad check byte and unplugs. The second checks the callbacks
 * when no device is plugged and when AudioTrack.play throws.
 */
package com.newland.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Handler;

import com.cswiper.driver.CSwiperController.CSwiperStateChangedListener;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceOutofLineException;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.audioport.AudioPortV100ConnParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.AudioPeer;
import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
public class AudioLinkTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Callbacks in arrival order, such as "onDecodeError DECODE_CRC_ERROR".
	 */
	private final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
	/** Notes what the reader's state listener hears (a decode error with its kind). */
	private final AudioPortV100ConnParams params = new AudioPortV100ConnParams(
			(CSwiperStateChangedListener) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] {CSwiperStateChangedListener.class}, (proxy, method, args) -> {
						// onReceivedData is skipped so that only state changes are recorded.
						if (!method.getName().equals("onReceivedData")) {
							heard.add(method.getName() + (args != null && args[0] instanceof Enum ? " " + args[0] : ""));
						}
						return null;
					}));

	private List<String> heard() {
		List<String> all = new ArrayList<String>();
		// drainTo empties the queue, so each assertion sees only the callbacks since the previous
		// check.
		heard.drainTo(all);
		return all;
	}

	@Test
	public void c21_echoAndDeviceInfoOverAudioJack() throws Exception {
		Terminal terminal = new Terminal();
		AudioPeer peer = new AudioPeer(terminal);
		// The peer is plugged before connect; without it, connect throws, as the second test
		// shows.
		peer.plug(app, true);
		final CountDownLatch closed = new CountDownLatch(1);
		Device device = new MESeriesDriver().connect(app, params, new DeviceEventListener<ConnectionCloseEvent>() {
			@Override
			public void onEvent(ConnectionCloseEvent event, Handler handler) {
				closed.countDown();
			}

			@Override
			public Handler getUIHandler() {
				return null;
			}
		});
		try {
			assertTrue(terminal.wasReset());
			assertTrue(device.echo(new byte[] {1, 2, 3, (byte) 0xFE}));
			assertEquals(terminal.identity.sn, device.getDeviceInfo().getSN());
			assertEquals(Arrays.asList("onWaitingForDevice", "onDevicePlugged", "onDeviceReady"), heard());
			// 0x55 is not the XOR check of the single data byte 0x02, so the reader must report a
			// CRC error.
			peer.play(AudioPeer.pulses(1, (byte) 0x02, (byte) 0x55)); // wrong check byte
			assertEquals("onDecodeError DECODE_CRC_ERROR", heard.poll(2, TimeUnit.SECONDS));
			// Unplugging ends the link, and the ConnectionCloseEvent counts the latch down.
			peer.plug(app, false);
			assertTrue(closed.await(2, TimeUnit.SECONDS));
			assertEquals(Arrays.asList("onDeviceUnplugged"), heard());
		} finally {
			device.destroy();
		}
	}

	@Test
	public void c21_noPlugAndNoAudioOutput() throws Exception {
		try {
			// Nothing plugged, so connect must wait, report onTimeout and throw.
			new MESeriesDriver().connect(app, params, null);
			fail();
		} catch (DeviceOutofLineException e) {
			assertEquals(Arrays.asList("onWaitingForDevice", "onTimeout"), heard());
		}
		// Makes AudioTrack.play throw, so connect fails after onDevicePlugged with onError.
		ShadowAudioTrack.enableIllegalStateOnPlay(true);
		new AudioPeer(new Terminal()).plug(app, true);
		try {
			new MESeriesDriver().connect(app, params, null);
			fail();
		} catch (DeviceOutofLineException e) {
			assertEquals(Arrays.asList("onWaitingForDevice", "onDevicePlugged", "onError"), heard());
		}
	}
}
