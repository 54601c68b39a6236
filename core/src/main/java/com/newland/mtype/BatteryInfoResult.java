/*
 * Immutable holder of the three battery figures as reported; the constructor stores them without
 * checks, so no range is enforced on the level or the voltage.
 */
package com.newland.mtype;

/**
 * The device's battery: charge level in percent, charge state as the device reports it, and
 * voltage in millivolts.
 */
public class BatteryInfoResult {
	private final int level;
	private final int chargeState;
	private final int voltage;

	public BatteryInfoResult(int level, int chargeState, int voltage) {
		this.level = level;
		this.chargeState = chargeState;
		this.voltage = voltage;
	}

	public int getLevel() {
		return level;
	}

	public int getChargeState() {
		return chargeState;
	}

	public int getVoltage() {
		return voltage;
	}
}
