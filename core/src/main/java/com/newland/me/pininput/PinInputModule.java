/*
 * Runs PIN entry, key loading and cryptographic operations on the external PIN pad by building one
 * command per call and executing it through the inherited helpers. PIN entry comes in two forms.
 * The asynchronous form reports keypress notifications and the final encrypted PIN to a listener,
 * and the blocking form returns the result directly. Both store the command in pendingRequest so
 * cancelPinInput can stop it. Key loading checks the device's answer code and returns the key
 * check value, throwing DeviceRTException with code -103 on any code other than 00. MAC, encrypt,
 * decrypt and external connection setup are single synchronous calls.
 */
package com.newland.me.pininput;

import com.newland.me.command.pin.CmdCalcMac;
import com.newland.me.command.pin.CmdDecrypt;
import com.newland.me.command.pin.CmdEncrypt;
import com.newland.me.command.pin.CmdExternalConnection;
import com.newland.me.command.pin.CmdLoadMainKey;
import com.newland.me.command.pin.CmdLoadWorkingKey;
import com.newland.me.command.pin.CmdPinInput;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.ExternalPinInput;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.StopBitType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.util.Dump;
import com.newland.mtypex.BaseDevice;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.CommandInvoker;
import com.newland.mtypex.command.CommandResponse;

import java.util.concurrent.TimeUnit;

public class PinInputModule extends AbstractDeviceModule implements
		ExternalPinInput {
	private DeviceLogger logger = DeviceLoggerFactory.getLogger(PinInputModule.class);
	/**
	 * Last started PIN command, shared by both entry forms and cleared only by cancelPinInput.
	 */
	private CmdPinInput pendingRequest;
	/**
	 * Return code the device uses for a user cancel; both entry forms turn it into a result with
	 * no PIN.
	 */
	private static final int CANCEL_CODE = 6;
	
	public PinInputModule(BaseDevice device) {
		super(device);
	}
	
	@Override
	public boolean isStandardModule() {
		return true;
	}
	
	@Override
	public ModuleType getStandardModuleType() {
		return ModuleType.EXTERNAL_PININPUT;
	}
	
	@Override
	public String getExModuleType() {
		return null;
	}
	
	@Override
	public void startExternalPinInput(final WorkingKey workingKey,
                                      final PinManageType pinManageType, final AccountInputType accountNoInputMode,
			final String accountNo, final int minPinLength, final byte[] pinWaitTip,
			final boolean stopPinInput, long timeout, TimeUnit timeoutUnit,
                                      final DeviceEventListener<PinInputEvent> listener) {
		// Whole seconds, so 1500 ms truncates to 1. The command carries this seconds value and the
		// host waits 3 s more, e.g. 30 s gives 33 s.
		int deviceTimeout = (int) timeoutUnit.toSeconds(timeout);
		int hostTimeout = deviceTimeout + 3;

		CmdPinInput cmdPinInput = new CmdPinInput(workingKey,
				pinManageType, accountNoInputMode, accountNo, minPinLength,
				pinWaitTip, stopPinInput, deviceTimeout);

		// Set before the command starts, so a cancelPinInput right after this call reaches it.
		pendingRequest = cmdPinInput;
		this.executeAsync(cmdPinInput, hostTimeout, TimeUnit.SECONDS, listener,
				new CommandInvoker.EventConverter() {

					public PinInputEvent toEvent(CommandResponse resp) {
						PinInputEvent pinInputEvent = null;
						try {
							// A null result yields an empty event, as a cancel does. Otherwise the
							// response is either a keypress notification or the final result.
							CommandResponse ret = PinInputModule.this.checkResponse(resp);
							if (ret == null) {
								pinInputEvent = new PinInputEvent();
							} else if (ret instanceof CmdPinInput.Notification) {
								CmdPinInput.Notification noti = (CmdPinInput.Notification) ret;
								// Code 0x0d reports an ENTER step and 0x0a a BACKSPACE step.
								if (noti.getNotifyCode() == 0x0d) {
									pinInputEvent = new PinInputEvent(
											PinInputEvent.NotifyStep.ENTER);
								} else if (noti.getNotifyCode() == 0x0a) {
									pinInputEvent = new PinInputEvent(
											PinInputEvent.NotifyStep.BACKSPACE);
								} else {
									// Any other code becomes an error event whose message ends
									// with the code as a one-byte hex dump.
									DeviceInvokeException e = new DeviceInvokeException(
											"unknown notification type!"
													+ Dump.getHexDump(new byte[] {(byte)noti.getNotifyCode()}));
									pinInputEvent = new PinInputEvent(e);
								}
							} else {
								CmdPinInput.Result pinInputRet = (CmdPinInput.Result) ret;
								// A cancel logs the code and yields an event without PIN data.
								// Otherwise the event carries the encrypted PIN, the entered
								// length and the KSN.
								if (CANCEL_CODE == pinInputRet.getReturnCode()) {
									logger.debug("user cancel input:return code:"
											+ pinInputRet.getReturnCode());
									pinInputEvent = new PinInputEvent();
								} else {
									pinInputEvent = new PinInputEvent(
											pinInputRet.getEncryptedPin(),
											pinInputRet.getInputLength(),
											pinInputRet.getKsn());
								}

							}
						} catch (Exception e) {
							// Exceptions, including a failed cast, are delivered as error events
							// rather than thrown.
							pinInputEvent = new PinInputEvent(e);
						}
						return pinInputEvent;
					}

					@Override
					public DeviceEvent toDeviceEvent(CommandResponse resp) {
						return toEvent(resp);
					}
				});
	}

	@Override
	public PinInputEvent startExternalPinInput(WorkingKey workingKey,
                                               PinManageType pinManageType,
                                               AccountInputType accountNoInputMode, String accountNo, int minPinLength,
			byte[] pinWaitTip, boolean stopPinInput, long timeout,
                                               TimeUnit timeoutUnit) {
		int deviceTimeout = (int) timeoutUnit.toSeconds(timeout);
		int hostTimeout = deviceTimeout + 3;

		CmdPinInput cmdPinInput = new CmdPinInput(workingKey,
				pinManageType, accountNoInputMode, accountNo, minPinLength,
				pinWaitTip, stopPinInput, deviceTimeout);

		// Stored before the blocking call, so cancelPinInput called from another thread can reach
		// the command while this one waits.
		pendingRequest = cmdPinInput;
		CommandResponse ret = this.executeWithTimeout(cmdPinInput, hostTimeout, TimeUnit.SECONDS);
		if (ret == null) {
			return null;
		} else if (ret instanceof CmdPinInput.Notification) {
			logger.debug("not support notification using blocking method!");
			return null;
		} else {
			CmdPinInput.Result pinInputRet = (CmdPinInput.Result) ret;
			if (CANCEL_CODE == pinInputRet.getReturnCode()) {
				logger.debug("user cancel input:return code:"
						+ pinInputRet.getReturnCode());
				return null;
			}

			return new PinInputEvent(
					pinInputRet.getEncryptedPin(), pinInputRet.getInputLength(),
					pinInputRet.getKsn());
		}
	}

	@Override
	public void cancelPinInput() {
		// Clears the field before cancelling, so a second call does nothing.
		if (pendingRequest != null) {
			final CmdPinInput cmdPinInput = pendingRequest;
			pendingRequest = null;
			cmdPinInput.cancel();
		}
	}

	@Override
	public byte[] calcMac(MacAlgorithm algorithm, WorkingKey workingKey,
                          byte[] macData) {
		CmdCalcMac cmdCalcMac = new CmdCalcMac(algorithm,
				workingKey, macData);
		CmdCalcMac.Result cmdCalcMacRet = this
				.execute(cmdCalcMac);
		return cmdCalcMacRet.getMac();
	}

	@Override
	public byte[] loadWorkingKey(WorkingKeyType wkType, int keyIndex, int emptyKeyIndex,
                                 byte[] workingKey) {
		CmdLoadWorkingKey cmdLoadWorkingKey = new CmdLoadWorkingKey(wkType, keyIndex,
				emptyKeyIndex, workingKey);
		CmdLoadWorkingKey.Result cmdLoadWorkingKeyRet = this
				.execute(cmdLoadWorkingKey);
		String answerCode = cmdLoadWorkingKeyRet.getAnswerCode();
		// Any answer code other than 00 throws DeviceRTException with code -103 and the code in
		// its message. On success, the device's check value for the key is logged as hex and
		// returned.
		if (!answerCode.equals("00")) {
			throw new DeviceRTException(-103,
					"load working key failed: AnswerCode = " + answerCode);
		}
		byte[] workingKeyCheckValue = cmdLoadWorkingKeyRet
				.getCheckValue();
		logger.debug("load wk check:" + Dump.getHexDump(workingKeyCheckValue));
		return workingKeyCheckValue;
	}

	@Override
	public void doExternalConnection(PinManageType pinManageType, WorkingKey workingKey,
			StopBitType stopBitType) {
		// The constructor takes the stop bit type first, the reverse of this method's parameter
		// order.
		CmdExternalConnection cmdDoExternalConnection = new CmdExternalConnection(
				stopBitType, workingKey, pinManageType);
		this.execute(cmdDoExternalConnection);
	}

	@Override
	public byte[] encrypt(WorkingKey workingKey, EncryptType encryptType,
                          byte[] inputData, byte[] ivParamters) {
		// The IV is passed along as given; encrypt and decrypt differ only in the command class
		// used.
		CmdEncrypt cmdEncrypt = new CmdEncrypt(workingKey,
				encryptType, inputData, ivParamters);
		CmdEncrypt.Result cmdEncryptRet = this
				.execute(cmdEncrypt);
		return cmdEncryptRet.getOutput();
	}

	@Override
	public byte[] decrypt(WorkingKey workingKey, EncryptType encryptType,
                          byte[] inputData, byte[] ivParamters) {
		CmdDecrypt cmdDecrypt = new CmdDecrypt(workingKey,
				encryptType, inputData, ivParamters);
		CmdDecrypt.Result cmdDecryptRet = this
				.execute(cmdDecrypt);
		return cmdDecryptRet.getOutput();
	}

	@Override
	public byte[] loadMainKey(int keyIndex, byte[] mainKey) {
		CmdLoadMainKey cmdLoadMainKey = new CmdLoadMainKey(keyIndex, mainKey);
		// Waits a fixed 5 seconds regardless of the caller, unlike the working-key load, which
		// uses plain execute.
		CmdLoadMainKey.Result cmdLoadMainKeyRet = this
				.executeWithTimeout(cmdLoadMainKey, 5L, TimeUnit.SECONDS);
		String answerCode = cmdLoadMainKeyRet.getAnswerCode();
		// Written as "00".equals, so a null answer code also counts as a failure and throws. The
		// check value is read only after a successful code.
		if (!"00".equals(answerCode)) {
			throw new DeviceRTException(-103,
					"load main key failed: AnswerCode = " + answerCode);
		}
		byte[] mainKeyCheckValue = cmdLoadMainKeyRet.getCheckValue();
		logger.debug("load mk check:" + Dump.getHexDump(mainKeyCheckValue));
		return mainKeyCheckValue;
	}

}
