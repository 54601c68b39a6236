/*
 * Exposes the owning device's reset and its application or firmware update as the standard
 * COMMON_DEVICEMANAGER module. It keeps no state and forwards each call to getOwner(), returning
 * the owner's result unchanged.
 */
package com.newland.me.manage;

import com.newland.mtype.ModuleType;
import com.newland.mtype.UpdateAppOrFirmwareResult;
import com.newland.mtype.UpdateAppState;
import com.newland.mtype.module.common.manage.DeviceManager;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.BaseDevice;

/** COMMON_DEVICEMANAGER: the owning device's reset and update step. */
public class DeviceManagerModule extends AbstractDeviceModule implements DeviceManager {
	public DeviceManagerModule(BaseDevice owner) {
		super(owner);
	}

	@Override
	public boolean isStandardModule() {
		return true;
	}

	@Override
	public ModuleType getStandardModuleType() {
		return ModuleType.COMMON_DEVICEMANAGER;
	}

	@Override
	public String getExModuleType() {
		return null;
	}

	@Override
	public void reset() {
		getOwner().reset();
	}

	@Override
	public UpdateAppOrFirmwareResult UpdateAppOrFirmware(UpdateAppState state, byte[] content) {
		// The update state and content reach the owner as given. Any staging of the update across
		// several calls is handled by the owning device.
		return getOwner().UpdateAppOrFirmware(state, content);
	}
}
