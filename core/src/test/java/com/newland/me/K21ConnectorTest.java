/*
 * Tests how K21Driver connects through an NlManager service to a Terminal, what strict
 * K21ConnParams change, and how a broken link is reported. The driver checks idle links in the
 * background. A sleeping terminal is reconnected only when strict is false. A cut service raises a
 * ConnectionCloseEvent through the listener given to connect.
 */
package com.newland.me;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.newland.NlManager;
import android.os.Handler;

import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceOutofLineException;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.k21.K21ConnParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
public class K21ConnectorTest {

	/**
	 * strict goes into K21ConnParams; l may be null when a test does not watch for close events.
	 */
	private static Device connect(NlManager service, boolean strict, DeviceEventListener<ConnectionCloseEvent> l)
			throws Exception {
		return new K21Driver().connect(TestLinks.hostWith(service), new K21ConnParams(strict), l);
	}

	@Test
	public void c2_idleLinkIsChecked() throws Exception {
		Terminal terminal = new Terminal();
		Device device = connect(new NlManager(terminal), false, null);
		try {
			// Polls every 50 ms for up to 5 seconds, because the first link check happens in the
			// background after connect returns.
			long deadline = System.currentTimeMillis() + 5000;
			while (terminal.getLinkChecks() == 0 && System.currentTimeMillis() < deadline) {
				Thread.sleep(50);
			}
			assertTrue(terminal.getLinkChecks() > 0);
			assertTrue(device.isAlive());
		} finally {
			device.destroy();
		}
	}

	@Test
	public void invalidServiceAndRefusedConnects() throws Exception {
		try {
			connect(new NlManager(null), false, null);
			fail();
		} catch (DeviceOutofLineException e) {
			// no terminal behind the service
		}
		NlManager service = new NlManager(new Terminal());
		Device device = connect(service, true, null);
		device.sleep();
		device.destroy();
		try {
			connect(service, true, null);
			fail();
		} catch (DeviceOutofLineException e) {
			// strict mode does not wake a sleeping terminal
		}
		// A non-strict connect succeeds on the sleeping terminal; after shutdown, even a
		// non-strict connect fails.
		device = connect(service, false, null);
		device.shutdown();
		device.destroy();
		try {
			connect(service, false, null);
			fail();
		} catch (DeviceOutofLineException e) {
			// the terminal is off
		}
	}

	@Test
	public void forcedDisconnectClosesLink() throws Exception {
		NlManager service = new NlManager(new Terminal());
		final CountDownLatch closed = new CountDownLatch(1);
		Device device = connect(service, false, new DeviceEventListener<ConnectionCloseEvent>() {
			@Override
			public void onEvent(ConnectionCloseEvent event, Handler handler) {
				closed.countDown();
			}

			@Override
			public Handler getUIHandler() {
				return null;
			}
		});
		service.setconfig(0, 0, null); // the port takes no data now: writes give -1
		try {
			device.echo(new byte[] {1});
			fail();
		} catch (DeviceRTException e) {
			assertFalse(e instanceof ProcessTimeoutException); // the failed write is an error at once
		}
		// Cutting the service must fire the close listener within 3 seconds and mark the device as
		// no longer alive.
		service.cut();
		assertTrue(closed.await(3, TimeUnit.SECONDS));
		assertFalse(device.isAlive());
		try {
			device.echo(new byte[] {1});
			fail();
		} catch (DeviceRTException e) {
			// the link is gone
		}
	}
}
