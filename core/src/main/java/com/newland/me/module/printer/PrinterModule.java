/*
 * Drives the printer by sending one command per call through the module's execute helpers. init
 * and getStatus use plain execute. print runs under the caller's timeout, because PrintCommand's
 * answer only comes once the text is printed.
 */
package com.newland.me.module.printer;

import com.newland.me.command.printer.GetPrinterStatusCommand;
import com.newland.me.command.printer.InitPrinterCommand;
import com.newland.me.command.printer.PrintCommand;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.BaseDevice;

import java.util.concurrent.TimeUnit;

/**
 * The receipt printer of K21 and ME-series devices.
 */
public class PrinterModule extends AbstractDeviceModule implements Printer {

	public PrinterModule(BaseDevice owner) {
		super(owner);
	}

	@Override
	public boolean isStandardModule() {
		return true;
	}

	@Override
	public ModuleType getStandardModuleType() {
		return ModuleType.COMMON_PRINTER;
	}

	@Override
	public String getExModuleType() {
		return null;
	}

	@Override
	public void init() {
		execute(new InitPrinterCommand());
	}

	@Override
	public void print(String text, long timeout, TimeUnit unit) {
		// The empty response is discarded, so the method returns nothing about the print.
		executeWithTimeout(new PrintCommand(text), timeout, unit);
	}

	@Override
	public PrinterStatus getStatus() {
		return execute(new GetPrinterStatusCommand()).getStatus();
	}
}
