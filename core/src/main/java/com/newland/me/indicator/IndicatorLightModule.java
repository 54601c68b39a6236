/*
 * Drives the device's indicator light: operateLight builds one IndicatorLightCommand and sends it
 * through the execute method inherited from AbstractDeviceModule. The module-type queries return
 * fixed values, and listing the supported lights is not available.
 */
package com.newland.me.indicator;

import com.newland.me.command.indicator.IndicatorLightCommand;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.lcd.Color;
import com.newland.mtype.module.common.light.IndicatorLight;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.BaseDevice;

/**
 * Reports a standard module type of COMMON_INDICATOR_LIGHT even though isStandardModule returns
 * false.
 */
public class IndicatorLightModule extends AbstractDeviceModule implements IndicatorLight {
    /**
     * The device context goes to AbstractDeviceModule, which provides the execute call used by
     * operateLight.
     */
    public IndicatorLightModule(BaseDevice deviceConnectContext) {
        super(deviceConnectContext);
    }

    @Override
    public boolean isStandardModule() {
        return false;
    }

    @Override
    public ModuleType getStandardModuleType() {
        return ModuleType.COMMON_INDICATOR_LIGHT;
    }

    @Override
    public String getExModuleType() {
        // No extended type name is given, so callers get null.
        return null;
    }

    @Override
    public String[] getSupportedLight() throws UnsupportedOperationException {
        // Every call throws, so light names cannot be queried from this module.
        throw new UnsupportedOperationException("not suppported this method yet!");
    }

    /**
     * lightName is not put into the command, so the same command is sent whatever name is given.
     */
    @Override
    public void operateLight(String lightName, int period, Color color, int timeToLastMillis) {
        // Period, color and duration are sent together as a single device command.
        execute(new IndicatorLightCommand(period, color, timeToLastMillis));
    }
}
