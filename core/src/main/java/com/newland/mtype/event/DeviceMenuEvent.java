/*
 * Immutable event whose only data is the key string of the chosen menu item.
 */
package com.newland.mtype.event;

/**
 * The user chose an item of the menu loaded on the device; carries the item's key.
 */
public class DeviceMenuEvent implements DeviceEvent {
	private final String menuKey;

	public DeviceMenuEvent(String menuKey) {
		this.menuKey = menuKey;
	}

	public String getMenuKey() {
		return menuKey;
	}
}
