/*
 * Maps the keyboard interface onto device commands: a blocking single-key read, and four
 * asynchronous input modes (amount, number, text, password) that share one command type and differ
 * in a mode value and a result handler. Each asynchronous read starts the command through
 * executeAsync, then records it in pendingReading so cancelLastReading can cancel it; a newer read
 * overwrites that reference. When the device answers, an inner handler turns the response into a
 * KeyBoardReadingEvent for the listener: an empty event for no response or a user cancel, and an
 * error event for any exception. The parameterless read and getInputStream both throw
 * UnsupportedOperationException.
 */
package com.newland.me.keyboard;

import com.newland.me.command.keyboard.CmdInputData;
import com.newland.me.command.keyboard.CmdReadKey;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.keyboard.KeyBoard;
import com.newland.mtype.module.common.keyboard.KeyBoardReadingEvent;
import com.newland.mtype.module.common.lcd.DispType;
import com.newland.mtypex.BaseDevice;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.CommandInvoker;
import com.newland.mtypex.command.CommandResponse;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

public class KeyBoardModule extends AbstractDeviceModule implements KeyBoard {
	private DeviceLogger logger = DeviceLoggerFactory.getLogger(KeyBoardModule.class);
	/**
	 * Most recently started input command; only it can be cancelled, and the shown code clears it
	 * only in cancelLastReading.
	 */
	private CmdInputData pendingReading;
	/**
	 * Device return code for a user cancel; every handler maps it to an event carrying no value.
	 */
	private static final int CANCEL_CODE = 6;

	public KeyBoardModule(BaseDevice device) {
		super(device);
	}

	@Override
	public boolean isStandardModule() {
		return true;
	}

	@Override
	public ModuleType getStandardModuleType() {
		return ModuleType.COMMON_KEYBOARD;
	}

	@Override
	public String getExModuleType() {
		return null;
	}

	@Override
	public byte read() {
		throw new UnsupportedOperationException("me series not supported this method yet!");
	}

	@Override
	public byte read(long timeout, TimeUnit timeoutUnit) {
		// The device receives the timeout in milliseconds, cast to int, while the host waits one
		// second more, e.g. 5 s gives 5000 ms on the device and 6000 ms on the host.
		long timeoutMillis = timeoutUnit.toMillis(timeout);
		CmdReadKey cmdRead = new CmdReadKey(
				(int) timeoutMillis);
		CmdReadKey.Result cmdReadRet = this
				.executeWithTimeout(cmdRead, timeoutMillis+1000, TimeUnit.MILLISECONDS);

		// Keeps only the low 8 bits of the key code, so 0x130 becomes 0x30.
		return (byte) (cmdReadRet.getKeyCode() & 0xFF);
	}

	@Override
	public InputStream getInputStream(long timeout) {
		throw new UnsupportedOperationException("me series not support this method yet!");
	}

	@Override
	public void readAmt(DispType dispType, String amtTitle, String amtText, int minAmtLen, int maxAmtLen,
                        long timeout, TimeUnit timeUnit, DeviceEventListener<KeyBoardReadingEvent<BigDecimal>> listener) {
		// Whole seconds, so 2500 ms becomes 2. The device is then given 2000 ms, and the host
		// waits 3 s longer, 5 s in all.
		int deviceTimeout = (int) timeUnit.toSeconds(timeout);
		int hostTimeout = deviceTimeout + 3;

		// The second argument selects the input mode: 1 here, 2 in readNumber, 3 in readString and
		// 4 in readPwd. This method pairs with AmountReadHandler.
		CmdInputData cmdReading = new CmdInputData(
				(int) TimeUnit.SECONDS.toMillis(deviceTimeout), 1, minAmtLen,
				maxAmtLen, dispType, amtTitle, amtText);
		this.executeAsync(cmdReading, hostTimeout, TimeUnit.SECONDS, listener,
				new AmountReadHandler());
		// Recorded after the command has been started, replacing any earlier pending reading.
		pendingReading = cmdReading;

	}

	@Override
	public void readString(DispType dispType, String prompt, String defaultVal,
                           int minStringLen, int maxStringLen, long timeout, TimeUnit timeoutUnit,
                           DeviceEventListener<KeyBoardReadingEvent<String>> listener) {
		int deviceTimeout = (int) timeoutUnit.toSeconds(timeout);
		int hostTimeout = deviceTimeout + 3;

		CmdInputData cmdReading = new CmdInputData(
				(int) TimeUnit.SECONDS.toMillis(deviceTimeout), 3, minStringLen,
				maxStringLen, dispType, prompt, defaultVal);
        logger.debug("CmdInputData cmdInputData = new CmdInputData");
		this.executeAsync(cmdReading, hostTimeout, TimeUnit.SECONDS, listener,
				new StringReadHandler());
		pendingReading = cmdReading;
	}

	@Override
	public void readNumber(DispType dispType, String prompt, String defaultVal,
                           int minStringLen, int maxStringLen, long timeout, TimeUnit timeoutUnit,
                           DeviceEventListener<KeyBoardReadingEvent<BigDecimal>> listener) {
		int deviceTimeout = (int) timeoutUnit.toSeconds(timeout);
		int hostTimeout = deviceTimeout + 3;

		CmdInputData cmdReading = new CmdInputData(
				(int) TimeUnit.SECONDS.toMillis(deviceTimeout), 2, minStringLen,
				maxStringLen, dispType, prompt, defaultVal);
		this.executeAsync(cmdReading, hostTimeout, TimeUnit.SECONDS, listener,
				new NumberReadHandler());
		pendingReading = cmdReading;

	}

	@Override
	public void readPwd(DispType dispType, String prompt, String defaultVal,
                        int minStringLen, int maxStringLen, long timeout, TimeUnit timeoutUnit,
                        DeviceEventListener<KeyBoardReadingEvent<String>> listener) {
		int deviceTimeout = (int) timeoutUnit.toSeconds(timeout);
		int hostTimeout = deviceTimeout + 3;

		CmdInputData cmdReading = new CmdInputData(
				(int) TimeUnit.SECONDS.toMillis(deviceTimeout), 4, minStringLen,
				maxStringLen, dispType, prompt, defaultVal);
		// Password input reuses the string handler, so its event carries whatever getText returns.
		this.executeAsync(cmdReading, hostTimeout, TimeUnit.SECONDS, listener,
				new StringReadHandler());
		pendingReading = cmdReading;
	}

	@Override
	public void cancelLastReading() {
		// Clears the field before cancelling, so a repeat call does nothing; only the last started
		// reading is reachable.
		if (pendingReading != null) {
			final CmdInputData cmdInputData = pendingReading;
			pendingReading = null;
			cmdInputData.cancel();
		}

	}

	/**
	 * Converts a string-input response into an event. NumberReadHandler and AmountReadHandler
	 * follow the same steps and differ only in which result getter fills the event.
	 */
	private class StringReadHandler implements
			CommandInvoker.EventConverter {

		public KeyBoardReadingEvent<String> toEvent(CommandResponse resp) {
			KeyBoardReadingEvent<String> strReadingEvent = null;
			try {
				// A null result from checkResponse produces an event with no value, the same as a
				// user cancel.
				CommandResponse ret = KeyBoardModule.this.checkResponse(resp);
				if (ret == null) {
					strReadingEvent = new KeyBoardReadingEvent<String>();
				} else {
					CmdInputData.Result inputDataRet = (CmdInputData.Result) ret;
					if (inputDataRet.getReturnCode() == CANCEL_CODE) {
						strReadingEvent = new KeyBoardReadingEvent<String>();
					} else {
						strReadingEvent = new KeyBoardReadingEvent<String>(
								inputDataRet.getText());
					}
				}
			} catch (Exception e) {
				// Any failure, including a response that is not a CmdInputData.Result, is
				// delivered as an error event instead of being thrown to the invoker.
				strReadingEvent = new KeyBoardReadingEvent<String>(e);
			}
			return strReadingEvent;
		}

		@Override
		public DeviceEvent toDeviceEvent(CommandResponse resp) {
			// The invoker's entry point; it delegates to the typed toEvent so the listener gets a
			// KeyBoardReadingEvent.
			return toEvent(resp);
		}

	}

	private class NumberReadHandler implements
			CommandInvoker.EventConverter {

		public KeyBoardReadingEvent<BigDecimal> toEvent(CommandResponse resp) {
			KeyBoardReadingEvent<BigDecimal> numberReadingEvent = null;
			try {
				CommandResponse ret = KeyBoardModule.this.checkResponse(resp);
				if (ret == null) {
					numberReadingEvent = new KeyBoardReadingEvent<BigDecimal>();
				} else {
					CmdInputData.Result inputDataRet = (CmdInputData.Result) ret;
					if (inputDataRet.getReturnCode() == CANCEL_CODE) {
						numberReadingEvent = new KeyBoardReadingEvent<BigDecimal>();
					} else {
						// Numeric input is taken from getNumber as a BigDecimal.
						numberReadingEvent = new KeyBoardReadingEvent<BigDecimal>(
								inputDataRet.getNumber());
					}
				}
			} catch (Exception e) {
				numberReadingEvent = new KeyBoardReadingEvent<BigDecimal>(e);
			}
			return numberReadingEvent;

		}

		@Override
		public DeviceEvent toDeviceEvent(CommandResponse resp) {
			return toEvent(resp);
		}

	}

	private class AmountReadHandler implements
			CommandInvoker.EventConverter {

		public KeyBoardReadingEvent<BigDecimal> toEvent(CommandResponse resp) {
			KeyBoardReadingEvent<BigDecimal> amountReadingEvent = null;
			try {
				CommandResponse ret = KeyBoardModule.this.checkResponse(resp);
				if (ret == null) {
					amountReadingEvent = new KeyBoardReadingEvent<BigDecimal>();
				} else {
					CmdInputData.Result inputDataRet = (CmdInputData.Result) ret;
					if (inputDataRet.getReturnCode() == CANCEL_CODE) {
						amountReadingEvent = new KeyBoardReadingEvent<BigDecimal>();
					} else {
						// Amount input takes getAmount rather than getNumber, though both yield
						// BigDecimal.
						amountReadingEvent = new KeyBoardReadingEvent<BigDecimal>(
								inputDataRet.getAmount());
					}
				}
			} catch (Exception e) {
				amountReadingEvent = new KeyBoardReadingEvent<BigDecimal>(e);
			}
			return amountReadingEvent;

		}

		@Override
		public DeviceEvent toDeviceEvent(CommandResponse resp) {
			return toEvent(resp);
		}
	}

}
