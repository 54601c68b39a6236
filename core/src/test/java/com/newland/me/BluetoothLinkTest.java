/*
 * Checks that the ME-series driver can reach a terminal over Bluetooth, first directly through
 * MESeriesDriver and then through DeviceManagerImpl. A Terminal object is attached at one adapter
 * address through the ShadowBluetoothTerminal shadow, and both connection paths talk to it. The
 * direct path checks reset, echo and menu events. The manager path checks that the model name
 * "ME31" yields an ME3xDevice. Finally, a connection to an address with nothing attached must
 * raise DeviceOutofLineException.
 */
package com.newland.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.os.Handler;

import com.newland.mtype.Device;
import com.newland.mtype.DeviceOutofLineException;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.event.DeviceMenuEvent;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.ShadowBluetoothTerminal;
import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBluetoothTerminal.class)
public class BluetoothLinkTest {

	@Test
	public void c20_meSeriesOverBluetooth() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Without the BLUETOOTH_CONNECT grant and an enabled adapter, the connection would fail
		// before it ever reached the attached terminal.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
		Terminal terminal = new Terminal();
		ShadowBluetoothTerminal.attach("00:11:22:33:44:55", terminal);
		// The listener fills this queue, possibly from another thread, and the test thread reads
		// it with a timed poll.
		final BlockingQueue<DeviceMenuEvent> menus = new LinkedBlockingQueue<DeviceMenuEvent>();
		BlueToothV100ConnParams params = new BlueToothV100ConnParams("00:11:22:33:44:55",
				new DeviceEventListener<DeviceMenuEvent>() {
					@Override
					public void onEvent(DeviceMenuEvent event, Handler handler) {
						menus.add(event);
					}

					@Override
					public Handler getUIHandler() {
						// A null handler is returned here, so no UI handler is passed with the
						// events.
						return null;
					}
				});
		params.setUsingInsecure(true);
		Device device = new MESeriesDriver().connect(app, params, null);
		try {
			assertTrue(device instanceof MESeriesDevice);
			assertTrue(terminal.wasReset());
			assertTrue(device.echo(new byte[] {0x02, 0x03, 0x10}));
			terminal.board.chooseMenuItem("2-1");
			// poll returns null after 2 seconds with no menu event, so a missing event makes the
			// test fail with a NullPointerException.
			assertEquals("2-1", menus.poll(2, TimeUnit.SECONDS).getMenuKey());
		} finally {
			device.destroy();
		}

		DeviceManagerImpl manager = DeviceManagerImpl.getInstance();
		// The model name "ME31" makes the manager pick its device type, which the next assertion
		// requires to be ME3xDevice.
		manager.init(app, "ME31", new BlueToothV100ConnParams("00:11:22:33:44:55", null), null);
		try {
			manager.connect();
			assertTrue(manager.getDevice() instanceof ME3xDevice);
			assertEquals(terminal.identity.sn, manager.getDevice().getDeviceInfo().getSN());
		} finally {
			manager.destroy();
		}
		try {
			// Only the address ending in 55 has a terminal attached, so a connection to the one
			// ending in 66 must raise DeviceOutofLineException.
			new MESeriesDriver().connect(app, new BlueToothV100ConnParams("00:11:22:33:44:66", null), null);
			fail();
		} catch (DeviceOutofLineException e) {
			// nobody at that address
		}
	}
}
