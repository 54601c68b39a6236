/*
 * Read-only description of a connected device: serial numbers, versions, model ID, capability
 * flags and which key types are loaded. The security module returns either the device's own
 * instance or a wrapper that overrides the part number, NFC and USB answers.
 */
package com.newland.mtype;

public interface DeviceInfo {
	String getSN();

	boolean isFactoryModel();

	String getFirmwareVer();

	String getUdid();

	String getAppVer();

	String getCSN();

	String getKSN();

	DeviceType getPID();

	byte[] getPIDNums();

	String getVID();

	String getCustomSN();

	String getBootVersion();

	/**
	 * For ME30S devices this is read by a separate text request, and it is null for other models
	 * when the info is wrapped.
	 */
	String getPN();

	boolean isSupportAudio();

	boolean isSupportBlueTooth();

	boolean isSupportUSB();

	boolean isSupportOffLine();

	boolean isSupportMagCard();

	boolean isSupportICCard();

	boolean isSupportQuickPass();

	boolean isSupportPrint();

	boolean isSupportLCD();

	boolean isSupportNFC();

	boolean isMainkeyLoaded();

	boolean isWorkingkeyLoaded();

	boolean isDUKPTkeyLoaded();

	boolean isAESkeyLoaded();

	/** The production configuration bytes. */
	byte[] getProdAllocation();
}
