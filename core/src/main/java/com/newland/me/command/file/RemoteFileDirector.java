/*
 * Binds one file name to a transport and carries out each record operation as a single file
 * command, returning that command's decoded result. It keeps no state beyond the transport and the
 * name, so every call goes to the device. initializeRecord is the call that sets the file's record
 * layout.
 */
package com.newland.me.command.file;

import com.newland.mtype.module.common.fileio.DeviceFileDirector;
import com.newland.mtype.module.common.storage.StorageResult;
import com.newland.mtypex.transport.CommandTransport;

/**
 * A record file on the device, worked on through the file commands sent over the transport.
 */
public class RemoteFileDirector implements DeviceFileDirector {
	private final CommandTransport transport;
	private final String name;

	public RemoteFileDirector(CommandTransport transport, String name) {
		this.transport = transport;
		this.name = name;
	}

	/** Sets the file up for recordNumber records of recordLength bytes, keyed at keyOffset. */
	public boolean initializeRecord(int recordLength, int recordNumber, int keyOffset, int keyLength, int strLength) {
		// execute sends the command and returns its result, typed by the command's response class.
		CmdAddRecord.Result ret = transport.execute(new CmdInitRecord(name, recordLength, recordNumber, keyOffset,
				keyLength, strLength));
		// Any result other than SUCCESS becomes false.
		return ret.getResult() == StorageResult.SUCCESS;
	}

	public int fetchRecordCount() {
		return transport.execute(new CmdRecordCount(name)).getCount();
	}

	public StorageResult addRecord(byte[] record) {
		return transport.execute(new CmdAddRecord(name, record)).getResult();
	}

	public StorageResult updateRecord(int keyOffset, String keyMask, String keyContent, byte[] record) {
		return transport.execute(new CmdUpdateRecord(name, keyOffset, keyMask, keyContent, record)).getResult();
	}

	/** The record whose key matches, or null when none does. */
	public byte[] fetchRecord(int keyOffset, String keyMask, String keyContent) {
		// The record comes straight from the reply's field 01.
		return transport.execute(new CmdFetchRecord(name, keyOffset, keyMask, keyContent)).getRecord();
	}
}
