/*
 * Implements the contactless card interface by turning each call into one device command, run
 * through the module's execute or executeWithTimeout. CPU cards are powered on and off by slot and
 * exchanged with through call. The Mifare One operations store, load and authenticate keys, read
 * and write blocks, change block values, and run anticollision and card selection. The module
 * keeps no state and enforces no order, so the sequence of these steps is left to the caller and
 * the device.
 */
package com.newland.me.module.nccard;

import com.newland.me.command.nccard.AuthByExtendKeyCommand;
import com.newland.me.command.nccard.AuthByLoadedKeyCommand;
import com.newland.me.command.nccard.CallCommand;
import com.newland.me.command.nccard.ChooseCardCommand;
import com.newland.me.command.nccard.LoadKeyCommand;
import com.newland.me.command.nccard.PowerOffCommand;
import com.newland.me.command.nccard.PowerOnCommand;
import com.newland.me.command.nccard.PreventConflictCommand;
import com.newland.me.command.nccard.ReadBlockCommand;
import com.newland.me.command.nccard.StoreKeyCommand;
import com.newland.me.command.nccard.ValueOperationCommand;
import com.newland.me.command.nccard.WriteBlockCommand;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.qpcard.QPCardModule;
import com.newland.mtype.module.common.qpcard.QPCardResult;
import com.newland.mtype.module.common.qpcard.QPCardType;
import com.newland.mtype.module.common.qpcard.QPKeyMode;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.BaseDevice;

import java.util.concurrent.TimeUnit;

/**
 * The contactless (non-contact) card reader: CPU card APDUs and Mifare One operations.
 */
public class NcCardModule extends AbstractDeviceModule implements QPCardModule {

	public NcCardModule(BaseDevice owner) {
		super(owner);
	}

	@Override
	public boolean isStandardModule() {
		return true;
	}

	@Override
	public ModuleType getStandardModuleType() {
		return ModuleType.COMMON_NCCARD;
	}

	@Override
	public String getExModuleType() {
		return null;
	}

	@Override
	public QPCardResult powerOn(QPCardType cardType, int slot) {
		// Returns the result carried by the power-on response. The card type and slot pass through
		// unchanged.
		return execute(new PowerOnCommand(cardType, slot)).getResult();
	}

	@Override
	public void poweroff(int slot) {
		execute(new PowerOffCommand(slot));
	}

	@Override
	public byte[] call(byte[] command, long timeout, TimeUnit timeUnit) {
		// The APDU exchange is the only operation here bounded by the caller's timeout; the others
		// rely on execute. The card's reply is returned as the response data.
		return executeWithTimeout(new CallCommand(command), timeout, timeUnit).getData();
	}

	@Override
	public void storeKey(QPKeyMode keyMode, int keyIndex, byte[] keyData) {
		execute(new StoreKeyCommand(keyMode, keyIndex, keyData));
	}

	@Override
	public void loadkey(QPKeyMode keyMode, int offset) {
		execute(new LoadKeyCommand(keyMode, offset));
	}

	@Override
	public void authenticateByLoadedKey(QPKeyMode keyMode, byte[] block, int keyIndex) {
		execute(new AuthByLoadedKeyCommand(keyMode, block, keyIndex));
	}

	@Override
	public void authenticateByExtendKey(QPKeyMode keyMode, byte[] block, int offset, byte[] keyData) {
		execute(new AuthByExtendKeyCommand(keyMode, block, offset, keyData));
	}

	@Override
	public byte[] readDataBlock(int block) {
		return execute(new ReadBlockCommand(block)).getData();
	}

	@Override
	public void writeDataBlock(int block, byte[] dataBlock) {
		execute(new WriteBlockCommand(block, dataBlock));
	}

	@Override
	public void incrementOperation(int block, byte[] dataBlock) {
		// Increment and decrement share ValueOperationCommand, built through its two factory
		// methods.
		execute(ValueOperationCommand.increment(block, dataBlock));
	}

	@Override
	public void decrementOperation(int block, byte[] dataBlock) {
		execute(ValueOperationCommand.decrement(block, dataBlock));
	}

	@Override
	public byte[] preventConflict() {
		return execute(new PreventConflictCommand()).getData();
	}

	@Override
	public void chooseCard(byte[] uid) {
		execute(new ChooseCardCommand(uid));
	}
}
