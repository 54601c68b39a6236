/*
 * Device management module: a reset, and an application or firmware update fed in steps, each call
 * giving that step's state and content bytes.
 */
package com.newland.mtype.module.common.manage;

import com.newland.mtype.Module;
import com.newland.mtype.UpdateAppOrFirmwareResult;
import com.newland.mtype.UpdateAppState;

/**
 * The device's own management as a module: reset, and one step of an application or firmware update.
 */
public interface DeviceManager extends Module {
	void reset();

	UpdateAppOrFirmwareResult UpdateAppOrFirmware(UpdateAppState state, byte[] content);
}
