/*
 * Connects to a K21 through DeviceManagerImpl by serving an NlManager built on a Terminal as the
 * "k21_service" system service, prints the state and device info, moves the device clock one hour
 * ahead, and then disconnects and destroys the manager.
 */
package com.newland.me;

import android.content.Context;
import android.content.ContextWrapper;
import android.newland.NlManager;

import com.newland.mtype.Device;
import com.newland.mtypex.k21.K21ConnParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import standin.Terminal;

/** The host's part of a K21 app: connect through the DeviceManager, read and set the clock. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerExample {

	@Test
	public void run() throws Exception {
		final NlManager k21Service = new NlManager(new Terminal());
		Context host = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Object getSystemService(String name) {
				// The manager looks up "k21_service" through this context, so this override is
				// what hands it the NlManager; every other name goes to the application.
				return "k21_service".equals(name) ? k21Service : super.getSystemService(name);
			}
		};
		DeviceManager manager = DeviceManagerImpl.getInstance();
		manager.init(host, "K21", new K21ConnParams(), null);
		manager.connect();
		try {
			Device device = manager.getDevice();
			System.out.println("state: " + manager.getDeviceConnState());
			System.out.println(device.getDeviceInfo());
			System.out.println("device date: " + device.getDeviceDate());
			device.setDeviceDate(new Date(System.currentTimeMillis() + 3600 * 1000L));
			System.out.println("date set one hour ahead, device date now: " + device.getDeviceDate());
		} finally {
			// disconnect comes before destroy so that the second state printout shows the state
			// after disconnect.
			manager.disconnect();
			System.out.println("state: " + manager.getDeviceConnState());
			manager.destroy();
		}
	}
}
