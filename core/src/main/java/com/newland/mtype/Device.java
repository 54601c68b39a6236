/*
 * Declares what an application does with a connected terminal: it finds the terminal's standard
 * and extension modules, reads and sets its clock and TLV parameters, updates its software, and
 * controls its power and link. Modules are looked up either by ModuleType or by extension name,
 * matching the two kinds a Module reports.
 */
package com.newland.mtype;

import com.newland.mtype.tlv.TLVPackage;

import java.io.InputStream;
import java.util.Date;

/**
 * A connected terminal: its modules, its own settings and its life cycle.
 */
public interface Device {
	DeviceInfo getDeviceInfo();

	DeviceState getDeviceState();

	Date getDeviceDate();

	void setDeviceDate(Date date);

	/** The standard module of the type, or null when the device has none. */
	Module getStandardModule(ModuleType moduleType);

	ModuleType[] getSupportStandardModule();

	Module getExModule(String exModuleName);

	String[] getSupportExModule();

	void setDeviceParams(TLVPackage params);

	TLVPackage getDeviceParams(int... tags);

	void reset();

	void sleep();

	void shutdown();

	void cancelCurrentExecute();

	void updateApp(InputStream inputStream);

	void updateFirmware(InputStream inputStream);

	/** True when the device sends back exactly the given bytes. */
	boolean echo(byte[] testData);

	void setCSN(String csn);

	BatteryInfoResult getBatteryInfo();

	void confirmForIM81();

	/**
	 * Sends one update step; the result repeats the state and carries the device's response code
	 * and the SHA-1 it computed.
	 */
	UpdateAppOrFirmwareResult UpdateAppOrFirmware(UpdateAppState state, byte[] content);

	void turnoffKeySound();

	void turnOnKeySound();

	/** Closes the link to the device. */
	void destroy();

	boolean isAlive();
}
