/*
 * Runs one swipe through the Bluetooth facade as a plain program. It grants the permission,
 * enables the adapter and attaches a Terminal before building the controller. It then queues a
 * card, starts the read, and pumps the main looper until a decode or error callback arrives or
 * about five seconds pass.
 */
package com.fenvetix.cswiper6.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.fenvetix.cswiper6.bluetooth.CSwiperController.CSwiperStateChangedListener;
import com.newland.mtype.ModuleType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import standin.ShadowBluetoothTerminal;
import standin.Terminal;

/** An app of the Bluetooth facade: connect by address, swipe a card, print the callbacks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBluetoothTerminal.class)
public class BluetoothSwipeExample {
	/**
	 * Written by the listener proxy and read by the polling loop, hence volatile.
	 */
	private volatile boolean decoded;

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
		Terminal terminal = new Terminal();
		ShadowBluetoothTerminal.attach("00:11:22:33:44:55", terminal);
		CSwiperStateChangedListener listener = (CSwiperStateChangedListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {CSwiperStateChangedListener.class}, (proxy, method, args) -> {
					System.out.println(method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
					// Stays true once set: any decode callback or an error ends the wait.
					decoded |= method.getName().startsWith("onDecode") || method.getName().equals("onError");
					return null;
				});
		CSwiperController controller = new CSwiperController(app, new String[] {"btaddr:00:11:22:33:44:55"}, listener, null);
		controller.setStartParameter(1, "1"); // display code 1: "收款" (sale)
		// Queued before startCSwiper, so the card is waiting when the read begins.
		terminal.cards.swipe(null, "6222021234567890=2512101123456789", null);
		controller.startCSwiper("8.80", new ModuleType[] {ModuleType.COMMON_SWIPER}, null, null, null);
		for (int i = 0; i < 250 && !decoded; i++) {
			shadowOf(Looper.getMainLooper()).idle(); // delivers the callbacks posted to the main looper
			Thread.sleep(20);
		}
		System.out.println("terminal shows: " + terminal.cards.shown());
		// Releases the controller's link whether or not a callback came.
		controller.deleteCSwiper();
	}
}
