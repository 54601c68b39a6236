/*
 * Holds Bluetooth connection parameters as string pairs, with the insecure flag stored as "true"
 * or "false", plus a menu listener kept outside the map.
 */
package com.newland.mtypex.bluetooth;

import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.conn.DeviceConnType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.event.DeviceMenuEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Bluetooth (RFCOMM) connection parameters: the device's address, whether the link skips
 * authentication and encryption (insecure), and who hears the menu items chosen on the device.
 */
public class BlueToothV100ConnParams implements DeviceConnParams {
	/**
	 * Key of the device address in getParam.
	 */
	public static final String ADDRESS_KEY = "PARAM_BT_ADDRESS";
	public static final String INSECURE_KEY = "PARAM_BT_INSECURE";

	private final Map<String, String> params = new HashMap<String, String>();
	private final DeviceEventListener<DeviceMenuEvent> menuListener;

	public BlueToothV100ConnParams(String address, DeviceEventListener<DeviceMenuEvent> menuListener) {
		this.menuListener = menuListener;
		params.put(ADDRESS_KEY, address);
		// Stores "false", so the insecure key is always present.
		setUsingInsecure(false);
	}

	public void setUsingInsecure(boolean insecure) {
		params.put(INSECURE_KEY, Boolean.toString(insecure));
	}

	public DeviceEventListener<DeviceMenuEvent> getMenuListener() {
		return menuListener;
	}

	@Override
	public DeviceConnType getConnectType() {
		return DeviceConnType.BLUETOOTH;
	}

	@Override
	public Set<String> getParamKeys() {
		// A live view of the keys; both are present from construction.
		return params.keySet();
	}

	@Override
	public String getParam(String key) {
		return params.get(key);
	}
}
