/*
 * Marks where each piece of content passed to Device.UpdateAppOrFirmware falls in an update.
 */
package com.newland.mtype;

/**
 * The step of an application or firmware update: first chunk, further chunks, end.
 */
public enum UpdateAppState {
	START, UPDATING, END
}
