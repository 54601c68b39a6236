package com.newland.mtype;

import com.newland.mtype.event.DeviceEvent;

/**
 * The link to the device has ended.
 */
public class ConnectionCloseEvent implements DeviceEvent {
}
