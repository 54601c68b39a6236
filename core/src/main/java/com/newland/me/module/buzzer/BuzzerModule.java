/*
 * Registers the buzzer as a standard COMMON_BUZZER module of its owning device. It adds no
 * operations of its own and returns no extended type name.
 */
package com.newland.me.module.buzzer;

import com.newland.mtype.ModuleType;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.BaseDevice;

/**
 * The device's buzzer, registered as a standard module.
 */
public class BuzzerModule extends AbstractDeviceModule {

	public BuzzerModule(BaseDevice owner) {
		super(owner);
	}

	@Override
	public boolean isStandardModule() {
		return true;
	}

	@Override
	public ModuleType getStandardModuleType() {
		return ModuleType.COMMON_BUZZER;
	}

	@Override
	public String getExModuleType() {
		return null;
	}
}
