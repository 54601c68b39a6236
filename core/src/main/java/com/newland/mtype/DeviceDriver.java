/*
 * Entry point for reaching a device: a driver opens a link from the connection parameters, returns
 * the Device on it and reports its own major and minor version.
 */
package com.newland.mtype;

import android.content.Context;

import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;

/**
 * Connects to a kind of device.
 */
public interface DeviceDriver {
	/**
	 * Opens the link the parameters describe and returns the device on it; the close listener
	 * hears when the link ends.
	 */
	Device connect(Context context, DeviceConnParams connParams,
			DeviceEventListener<ConnectionCloseEvent> closeListener) throws Exception;

	int getDriverMajorVersion();

	int getDriverMinorVersion();
}
