/*
 * A session starts with powerOn on a slot, which reports the card found, and ends with poweroff on
 * that slot. CPU cards then exchange APDUs through call. Mifare One blocks are read, written,
 * incremented or decremented after authentication, using either a key loaded from the device's key
 * store or key bytes given directly. preventConflict and chooseCard pick out one card when several
 * are in the field.
 */
package com.newland.mtype.module.common.qpcard;

import com.newland.mtype.Module;

import java.util.concurrent.TimeUnit;

/**
 * The contactless card reader: CPU card APDUs and Mifare One sector operations.
 */
public interface QPCardModule extends Module {

	QPCardResult powerOn(QPCardType cardType, int slot);

	void poweroff(int slot);

	/** Sends an APDU to the card and gives its answer. */
	byte[] call(byte[] command, long timeout, TimeUnit timeUnit);

	/** Stores a Mifare key in the device under the index. */
	void storeKey(QPKeyMode keyMode, int keyIndex, byte[] keyData);

	/** Loads a stored key, at the offset of the key store, for the next authentication. */
	void loadkey(QPKeyMode keyMode, int offset);

	void authenticateByLoadedKey(QPKeyMode keyMode, byte[] block, int keyIndex);

	void authenticateByExtendKey(QPKeyMode keyMode, byte[] block, int offset, byte[] keyData);

	byte[] readDataBlock(int block);

	void writeDataBlock(int block, byte[] dataBlock);

	void incrementOperation(int block, byte[] dataBlock);

	void decrementOperation(int block, byte[] dataBlock);

	/** Runs anticollision and gives the serial number of the card found. */
	byte[] preventConflict();

	/** Selects the card with this serial number. */
	void chooseCard(byte[] uid);
}
