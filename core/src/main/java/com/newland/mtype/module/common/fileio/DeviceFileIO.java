/*
 * File store module with two ways in: openDirect returns a DeviceFileDirector, while open gives a
 * FileChannel for a named file, and close takes the same name.
 */
package com.newland.mtype.module.common.fileio;

import com.newland.mtype.Module;

import java.nio.channels.FileChannel;

/**
 * The device's file store.
 */
public interface DeviceFileIO extends Module {
	/** A director for the named file on the device. */
	DeviceFileDirector openDirect(String name);

	FileChannel open(String name);

	void close(String name);

	void rename(String oldname, String newname);

	void delete(String filename);

	boolean exists(String filename);

	/** Size of the store in bytes. */
	int totalSpace();

	/** Bytes of the store in use. */
	int usedSpace();
}
