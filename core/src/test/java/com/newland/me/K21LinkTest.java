/*
 * Connects a K21Driver with default parameters to a Terminal through an NlManager service. It
 * checks that connecting resets the terminal and that an echo of four bytes, one of them above
 * 0x7F, succeeds.
 */
package com.newland.me;

import static org.junit.Assert.assertTrue;

import android.newland.NlManager;

import com.newland.mtype.Device;
import com.newland.mtypex.k21.K21ConnParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
public class K21LinkTest {

	@Test
	public void c2_connectK21AndEcho() throws Exception {
		Terminal terminal = new Terminal();
		Device device = new K21Driver().connect(TestLinks.hostWith(new NlManager(terminal)), new K21ConnParams(), null);
		try {
			assertTrue(terminal.wasReset());
			assertTrue(device.echo(new byte[] {1, 2, 3, (byte) 0xFE}));
		} finally {
			device.destroy();
		}
	}
}
