/*
 * Read-only view of a connection: its type plus string parameters looked up by key and listed by
 * getParamKeys.
 */
package com.newland.mtype.conn;

import java.util.Set;

/**
 * How to reach a device: the connection type and its named parameters.
 */
public interface DeviceConnParams {
	DeviceConnType getConnectType();

	Set<String> getParamKeys();

	/** The parameter's value, or null when it is not set. */
	String getParam(String key);
}
