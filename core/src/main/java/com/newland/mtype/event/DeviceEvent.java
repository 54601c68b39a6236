package com.newland.mtype.event;

/**
 * Something a device or one of its modules reports to a listener.
 */
public interface DeviceEvent {
}
