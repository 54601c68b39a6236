/*
 * Selects the kind of link a DeviceConnParams describes.
 */
package com.newland.mtype.conn;

/**
 * The kinds of link to a device: a platform-defined one (the K21 service), Bluetooth, the audio
 * jack.
 */
public enum DeviceConnType {
	SELFDEFINED, BLUETOOTH, AUDIOPORT
}
