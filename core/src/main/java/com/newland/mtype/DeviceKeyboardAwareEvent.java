/*
 * Immutable event holding the raw code of the pressed key, stored as given.
 */
package com.newland.mtype;

import com.newland.mtype.event.DeviceEvent;

/**
 * A key was pressed on the device while no command ran.
 */
public class DeviceKeyboardAwareEvent implements DeviceEvent {
	private final int keyCode;

	public DeviceKeyboardAwareEvent(int keyCode) {
		this.keyCode = keyCode;
	}

	public int getKeyCode() {
		return keyCode;
	}
}
