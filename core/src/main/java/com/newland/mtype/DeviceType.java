/*
 * Device models reported as the PID; ME30S triggers a part-number lookup.
 */
package com.newland.mtype;

public enum DeviceType {
	ME30, ME31, ME11, IM81, ME30S, ME30SU, ME31_NEW, ME15, ME15B, ME22, ME33, UNKNOWN
}
