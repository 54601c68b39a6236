/*
 * Connects the host side to a Terminal in tests. A ContextWrapper answers the "k21_service" system
 * service with an NlManager wrapping the terminal and passes every other name to the Robolectric
 * application. K21Connector then connects over a DeviceTransport, and the link is wrapped in a
 * CommChannel that MESeriesDevice uses.
 */
package com.newland.me;

import android.content.Context;
import android.content.ContextWrapper;
import android.newland.NlManager;

import com.newland.mtypex.comm.CommChannel;
import com.newland.mtypex.k21.K21ConnParams;
import com.newland.mtypex.k21.K21Connector;
import com.newland.mtypex.transport.DeviceTransport;

import org.robolectric.RuntimeEnvironment;

import standin.Terminal;

/** The host's part for tests: the "k21_service" and links to the stand-in terminal. */
public class TestLinks {

	static Context hostWith(final NlManager manager) {
		return new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Object getSystemService(String name) {
				return "k21_service".equals(name) ? manager : super.getSystemService(name);
			}
		};
	}

	/** A channel over the K21 link to the terminal, with no reset or link check. */
	public static CommChannel channel(Terminal terminal) throws Exception {
		return new CommChannel(new K21Connector(new DeviceTransport())
				.connect(hostWith(new NlManager(terminal)), new K21ConnParams()), null);
	}
}
