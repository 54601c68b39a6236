package com.newland.mtype;

/**
 * The device's working state. No device here reports it: getDeviceState gives null or throws.
 */
public enum DeviceState {
}
