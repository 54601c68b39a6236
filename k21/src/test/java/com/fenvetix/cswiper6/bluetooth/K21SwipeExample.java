/*
 * Queues the card before startCSwiper, then waits for onDecodeCompleted and prints every callback
 * name and the decoded fields. deleteCSwiper runs even when the wait fails.
 */
package com.fenvetix.cswiper6.bluetooth;

import com.newland.mtype.ModuleType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Builds the K21 facade, swipes a card scripted on the stand-in terminal and prints the decode callback. */
@RunWith(RobolectricTestRunner.class)
public class K21SwipeExample {

	@Test
	public void run() throws Exception {
		K21Host host = new K21Host();
		CSwiperController controller = host.controller();
		try {
			host.terminal.cards.swipe(K21FacadeTest.TRACK1, K21FacadeTest.TRACK2, K21FacadeTest.TRACK3);
			controller.startCSwiper("12.50", new ModuleType[] {ModuleType.COMMON_SWIPER}, 1);
			List<Object> d = host.await("onDecodeCompleted");
			System.out.println("callbacks: " + host.names());
			// Indices follow onDecodeCompleted's parameters with the name dropped: 1 ksn, 2
			// encTracks, 3 to 5 the track lengths, 6 maskedPAN, 7 expiryDate, 9 pan, and 10 the
			// extend data that K21Host appends. Index 0 (formatID) and index 8 (cardHolderName)
			// are not printed.
			System.out.println("onDecodeCompleted: ksn=" + d.get(1) + " encTracks=" + d.get(2) + " track lengths="
					+ d.get(3) + "/" + d.get(4) + "/" + d.get(5) + " maskedPAN=" + d.get(6) + " expiryDate=" + d.get(7)
					+ " pan=" + d.get(9) + " extend data=" + d.get(10));
		} finally {
			controller.deleteCSwiper();
		}
	}
}
