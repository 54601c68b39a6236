package com.newland.mtype.event;

import android.os.Handler;

/**
 * Hears events of one kind.
 */
public interface DeviceEventListener<T extends DeviceEvent> {
	/**
	 * @param handler the handler the event was delivered through, null when it came on the
	 *            reporting thread
	 */
	void onEvent(T event, Handler handler);

	/** The handler to deliver events through, or null to get them on the reporting thread. */
	Handler getUIHandler();
}
