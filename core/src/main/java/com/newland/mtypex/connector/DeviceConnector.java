/*
 * Opens a DeviceConnection for the given parameters, for the connection types it lists.
 */
package com.newland.mtypex.connector;

import android.content.Context;

import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.conn.DeviceConnType;

/**
 * Opens links of the connection types it supports.
 */
public interface DeviceConnector {
	DeviceConnType[] getSupportedConnTypes();

	DeviceConnection connect(Context context, DeviceConnParams connParams) throws Exception;
}
