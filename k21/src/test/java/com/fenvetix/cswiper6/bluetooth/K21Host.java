/*
 * Gives the facade tests an Android context whose K21 service lookup returns an NlManager wired to
 * a simulated Terminal, and records every listener callback the controller makes. A test builds
 * the host, calls controller() to create a CSwiperController that uses this object as both of its
 * listeners, scripts the terminal, then calls await to run Robolectric's main looper until a named
 * callback appears. Callbacks are added from whatever thread delivers them and read by await on
 * the test thread, so the list is copy-on-write. The seen cursor makes successive await calls
 * consume callbacks in arrival order.
 */
package com.fenvetix.cswiper6.bluetooth;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.newland.NlManager;
import android.os.Looper;

import com.newland.me.K21Driver;
import com.newland.mtype.Device;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.pin.LoadKeyType;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtypex.k21.K21ConnParams;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import standin.Terminal;

/** The host's part for the facade tests: the "k21_service" to a stand-in terminal, and the callbacks. */
class K21Host implements CSwiperController.CSwiperStateChangedListener, CSwiperController.EmvControllerListener {
	/**
	 * A test scripts this terminal's cards and board to decide what the controller will see.
	 */
	final Terminal terminal = new Terminal();
	final Context context;
	/**
	 * Null until controller() has run; onDecodeCompleted dereferences it.
	 */
	private CSwiperController controller;
	/** Every callback as its name followed by its arguments, in the order it arrived. */
	final List<List<Object>> calls = new CopyOnWriteArrayList<List<Object>>();
	/**
	 * Index of the first recorded call that await has not yet examined. It only moves forward, so
	 * each callback can satisfy at most one await.
	 */
	private int seen;

	K21Host() {
		// The manager is built once, so every connect through this context, whether from the
		// facade or from loadKey, reaches the same terminal.
		final NlManager manager = new NlManager(terminal);
		// Only the "k21_service" lookup is redirected; every other system service comes from the
		// Robolectric application as usual.
		context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Object getSystemService(String name) {
				return "k21_service".equals(name) ? manager : super.getSystemService(name);
			}
		};
	}

	CSwiperController controller() throws Exception {
		// Each call builds a new controller and replaces the one that onDecodeCompleted consults.
		return controller = new CSwiperController(context, this, this);
	}

	/** Loads a clear working key at index 1, as an app does over its own K21 link before using the facade. */
	void loadKey(WorkingKeyType use, byte[] key) throws Exception {
		// This is a separate link through the same context. It is destroyed in finally even when
		// loading fails, so it never stays open.
		Device device = new K21Driver().connect(context, new K21ConnParams(), null);
		try {
			((PinInput) device.getStandardModule(ModuleType.COMMON_PININPUT)).loadWorkingKeyAndVerfy(LoadKeyType.PLAIN,
					use, 0, 1, key, null);
		} finally {
			device.destroy();
		}
	}

	/** Delivers posted callbacks until the named one arrives after those already awaited; gives its arguments. */
	List<Object> await(String name) throws InterruptedException {
		// The five-second deadline is measured in wall time, not on Robolectric's clock.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			// Runs the tasks queued on the main looper, which is where posted callbacks execute;
			// without this step they would never reach calls.
			shadowOf(Looper.getMainLooper()).idle();
			// Scans only the entries past the cursor, and non-matching entries are skipped for
			// good. So after awaiting a later name, awaiting a name that arrived before it fails.
			for (; seen < calls.size(); seen++) {
				List<Object> c = calls.get(seen);
				if (c.get(0).equals(name)) {
					// Steps past the match here because the return leaves the loop before the
					// loop's own increment runs.
					seen++;
					// Drops the name, so index 0 of the result is the callback's first argument;
					// the result is a view onto the recorded entry.
					return c.subList(1, c.size());
				}
			}
			// The pause lets other threads add calls before the looper is idled again.
			Thread.sleep(10);
		}
		// fail throws an AssertionError, so the return below never runs.
		fail(name + " not called; calls: " + calls);
		return null;
	}

	/** The names of all callbacks so far. */
	String names() {
		// For example, the calls onDevicePlugged and then onTimeout give
		// "onDevicePlugged,onTimeout".
		return calls.stream().map(c -> (String) c.get(0)).collect(Collectors.joining(","));
	}

	private void add(Object... call) {
		// Each call gets its own varargs array, so recorded entries never share storage; the list
		// is fixed-size.
		calls.add(Arrays.asList(call));
	}

	public void onDevicePlugged() { add("onDevicePlugged"); }
	public void onDeviceUnplugged() { add("onDeviceUnplugged"); }
	public void onWaitingForDevice() { add("onWaitingForDevice"); }
	public void onDeviceConnected() { add("onDeviceConnected"); }
	public void onWaitingForCardSwipe() { add("onWaitingForCardSwipe"); }
	public void onWaitingForPinEnter() { add("onWaitingForPinEnter"); }
	public void onError(String errorState) { add("onError", errorState); }
	public void onInterrupted() { add("onInterrupted"); }
	public void onTimeout() { add("onTimeout"); }
	public void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length, int track2Length,
			int track3Length, String maskedPAN, String expiryDate, String cardHolderName, String pan) {
		// Besides the ten callback arguments, records the controller's swipe extend data as read
		// at callback time; await returns it at index 10.
		add("onDecodeCompleted", formatID, ksn, encTracks, track1Length, track2Length, track3Length, maskedPAN,
				expiryDate, cardHolderName, pan, controller.getSwipeCardExtendData());
	}
	public void onPinInputCompleted(String maskedPIN, int pinLength) { add("onPinInputCompleted", maskedPIN, pinLength); }
	public void onDecodeError(CSwiperController.DecodeResult decodeError) { add("onDecodeError", decodeError); }
	public void onDecodingStart() { add("onDecodingStart"); }
	public void onCardSwipeDetected() { add("onCardSwipeDetected"); }
	public void onNoDeviceDetected() { add("onNoDeviceDetected"); }
	public void onDeviceDisconnected() { add("onDeviceDisconnected"); }

	public void onRequestSelectApplication(EmvTransInfo info) { add("onRequestSelectApplication", info); }
	public void onRequestTransferConfirm(EmvTransInfo info) { add("onRequestTransferConfirm", info); }
	public void onRequestPinEntry(EmvTransInfo info) { add("onRequestPinEntry", info); }
	public void onRequestOnline(EmvTransInfo info) { add("onRequestOnline", info); }
	public void onEmvFinished(boolean success, EmvTransInfo info) { add("onEmvFinished", success, info); }
	public void onFallback(EmvTransInfo info) { add("onFallback", info); }
}
