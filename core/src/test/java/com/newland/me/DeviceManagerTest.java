/*
 * Follows DeviceManagerImpl through init, connect, a key event, disconnect, a second init by
 * driver, a link cut and destroy. Each listener and each service lookup records the manager's
 * state at that moment in seen. The order of seen then shows which state the manager was in at
 * each callback.
 */
package com.newland.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.newland.NlManager;
import android.os.Handler;

import com.newland.me.DeviceManager.DeviceConnState;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.DeviceKeyboardAwareEvent;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.k21.K21ConnParams;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
	/**
	 * The instance that getInstance returns; tearDown destroys it so that it is back at NOT_INIT
	 * for whatever runs next.
	 */
	private final DeviceManagerImpl manager = DeviceManagerImpl.getInstance();
	private final List<DeviceConnState> seen = new ArrayList<DeviceConnState>();
	private final BlockingQueue<DeviceEvent> events = new LinkedBlockingQueue<DeviceEvent>();

	@After
	public void tearDown() {
		manager.destroy();
	}

	/** Records the manager's state when it takes the event. */
	private <E extends DeviceEvent> DeviceEventListener<E> recorder() {
		return new DeviceEventListener<E>() {
			@Override
			public void onEvent(E event, Handler handler) {
				// The state is read during the callback, not afterwards, so seen shows the state
				// the manager was in while delivering the event.
				seen.add(manager.getDeviceConnState());
				events.add(event);
			}

			@Override
			public Handler getUIHandler() {
				return null;
			}
		};
	}

	@Test
	public void c1_connectionManager() throws Exception {
		Terminal terminal = new Terminal();
		final NlManager service = new NlManager(terminal);
		Context host = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Object getSystemService(String name) {
				if ("k21_service".equals(name)) {
					// This lookup happens during connect, so it records CONNECTING, the first and
					// fourth entries of seen.
					seen.add(manager.getDeviceConnState());
					return service;
				}
				return super.getSystemService(name);
			}
		};
		// One recorder listens for connection close and one for keyboard events, so events carries
		// both kinds in the order they arrive.
		manager.init(host, "K21", new K21ConnParams(), this.<ConnectionCloseEvent>recorder(),
				this.<DeviceKeyboardAwareEvent>recorder());
		assertEquals(DeviceConnState.NOT_INIT, manager.getDeviceConnState());
		manager.connect();
		assertEquals(DeviceConnState.CONNECTED, manager.getDeviceConnState());
		assertTrue(manager.getDevice() instanceof K21Device);
		assertEquals("1.0", manager.getDriverMajorVersion() + "." + manager.getDriverMinorVersion());

		terminal.board.pressIdleKey(0x0D);
		// The key press records CONNECTED, and disconnect then records DISCONNECTING for its close
		// event.
		assertEquals(0x0D, ((DeviceKeyboardAwareEvent) events.poll(2, TimeUnit.SECONDS)).getKeyCode());
		manager.disconnect();
		assertTrue(events.poll() instanceof ConnectionCloseEvent);
		assertEquals(DeviceConnState.DISCONNCECTED, manager.getDeviceConnState());
		assertNull(manager.getDevice());

		// by driver; the terminal drops the link
		manager.init(host, new K21Driver(), new K21ConnParams(), this.<ConnectionCloseEvent>recorder());
		manager.connect();
		// The link is cut from the terminal's side, so the close event arrives with the manager in
		// DISCONNCECTED and the device is dropped.
		service.cut();
		assertTrue(events.poll(3, TimeUnit.SECONDS) instanceof ConnectionCloseEvent);
		assertNull(manager.getDevice());
		assertEquals(Arrays.asList(DeviceConnState.CONNECTING, DeviceConnState.CONNECTED,
				DeviceConnState.DISCONNECTING, DeviceConnState.CONNECTING, DeviceConnState.DISCONNCECTED), seen);
		manager.destroy();
		assertEquals(DeviceConnState.NOT_INIT, manager.getDeviceConnState());
	}
}
