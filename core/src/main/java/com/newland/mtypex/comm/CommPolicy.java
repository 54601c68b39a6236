/*
 * Settings and actions a channel consults to keep its link healthy: reset after connect, idle link
 * checks, retry limits and their timings, with reset and check run through a CommController.
 */
package com.newland.mtypex.comm;

/**
 * How a channel looks after its link: a reset after connect, a link check when idle, retries.
 * Times are in milliseconds.
 */
public interface CommPolicy {
	boolean isResetEnabled();

	boolean isCheckEnabled();

	int getMaxRetries();

	long getPollInterval();

	long getIdleTimeout();

	void reset(CommController commImpl) throws Exception;

	/** The device status, or -1 when the link does not answer. */
	int checkConnection(CommController commImpl) throws Exception;

	long getCheckTimeout();

	long getResetTimeout();
}
