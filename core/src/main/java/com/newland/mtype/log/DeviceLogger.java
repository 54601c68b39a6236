/*
 * Minimal logging contract with debug, info and error levels; the info and error forms can also
 * take a throwable.
 */
package com.newland.mtype.log;

/**
 * The SDK's log; see {@link DeviceLoggerFactory}.
 */
public interface DeviceLogger {
	void debug(String msg);

	void info(String msg);

	void info(String msg, Throwable t);

	void error(String msg);

	void error(String msg, Throwable t);
}
