/*
 * Carries out file operations on a device. Each request is wrapped in a command object, sent over
 * the stored transport, and answered from that command's result. Rename, delete, exists and the
 * two space queries send one command apiece. Record calls and openDirect hand the work to a new
 * RemoteFileDirector. The transport field is the only state, so these calls need no set order.
 */
package com.newland.me.fileio;

import com.newland.me.command.file.CmdDelete;
import com.newland.me.command.file.CmdExists;
import com.newland.me.command.file.CmdQuerySpace;
import com.newland.me.command.file.CmdRename;
import com.newland.me.command.file.RemoteFileDirector;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.fileio.DeviceFileDirector;
import com.newland.mtype.module.common.fileio.DeviceFileIO;
import com.newland.mtype.module.common.storage.StorageResult;
import com.newland.mtypex.BaseDevice;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.transport.CommandTransport;

import java.nio.channels.FileChannel;

/**
 * File commands go straight through the transport given to the constructor, not through the
 * module's own execute.
 */
public class FileIOModule extends AbstractDeviceModule implements DeviceFileIO {
	/**
	 * Set once by the constructor and shared by every command and director this module creates.
	 */
	private CommandTransport transport;

	public FileIOModule(BaseDevice device, CommandTransport transport) {
		super(device);
		this.transport = transport;
	}

	@Override
	public boolean isStandardModule() {
		return true;
	}

	@Override
	public ModuleType getStandardModuleType() {
		return ModuleType.COMMON_FILEIO;
	}

	@Override
	public String getExModuleType() {
		return null;
	}

	/**
	 * Each call builds a new director on the same transport. Nothing here caches or closes it.
	 */
	@Override
	public DeviceFileDirector openDirect(String name) {
		return new RemoteFileDirector(transport, name);
	}

	@Override
	public FileChannel open(String name) {
		return null;
	}

	@Override
	public void close(String name) {

	}

	@Override
	public void rename(String oldname, String newname) {
		CmdRename cmdRename = new CmdRename(oldname, newname);
		// The command's result is discarded, so a caller learns of a failed rename only if execute
		// throws.
		transport.execute(cmdRename);
	}

	@Override
	public void delete(final String filename) {
		CmdDelete cmdDelete = new CmdDelete(filename);
		// As with rename, no result is read; a failure shows only through an exception from
		// execute.
		transport.execute(cmdDelete);
	}

	@Override
	public boolean exists(String filename) {
		CmdExists cmdExists = new CmdExists(filename);
		CmdExists.Result cmdExistsRet = transport
				.execute(cmdExists);
		// A null result from execute would throw NullPointerException here, not return false.
		return cmdExistsRet.exists();
	}

	/**
	 * totalSpace and usedSpace each send their own space query, so two calls can see different
	 * device states.
	 */
	@Override
	public int totalSpace() {
		CmdQuerySpace cmdQuerySpace = new CmdQuerySpace();
		CmdQuerySpace.Result ret = transport.execute(cmdQuerySpace);
		return ret.getTotalSpace();
	}

	@Override
	public int usedSpace() {
		CmdQuerySpace cmdQuerySpace = new CmdQuerySpace();
		CmdQuerySpace.Result ret = transport.execute(cmdQuerySpace);
		// This sends a fresh query, just as totalSpace does, rather than reusing that method's
		// reply.
		return ret.getUsedSpace();
	}

	/** The record calls below each work on the named file through its own director. */
	public boolean initializeRecord(String fileName, int recordLength, int recordNumber, int kInverval, int kLength,
			int strLength) {
		// The director is dropped after the call, so only the device keeps state between record
		// operations.
		return new RemoteFileDirector(transport, fileName).initializeRecord(recordLength, recordNumber, kInverval,
				kLength, strLength);
	}

	public int fetchRecordCount(String fileName) {
		return new RemoteFileDirector(transport, fileName).fetchRecordCount();
	}

	public StorageResult addRecord(String fileName, byte[] recordContent) {
		return new RemoteFileDirector(transport, fileName).addRecord(recordContent);
	}

	public StorageResult updateRecord(String fileName, int kInverval, String kMask, String kContent,
			byte[] recordContent) {
		return new RemoteFileDirector(transport, fileName).updateRecord(kInverval, kMask, kContent, recordContent);
	}

	public byte[] fetchRecord(String fileName, int kInterval, String kMask, String kContent) {
		// The key interval, mask and content are passed on unchanged, and the director decides how
		// records are matched.
		return new RemoteFileDirector(transport, fileName).fetchRecord(kInterval, kMask, kContent);
	}

}
