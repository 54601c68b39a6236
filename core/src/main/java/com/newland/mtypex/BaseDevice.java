/*
 * Ties a device to its command channel and forwards command runs to it, turning checked failures
 * into DeviceRTException so modules see only runtime exceptions. Device events reach the channel
 * through one listener built up as a chain.
 */
package com.newland.mtypex;

import com.newland.mtype.Device;
import com.newland.mtype.DeviceRTException;
import com.newland.mtypex.comm.CommChannel;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;
import com.newland.mtypex.transport.CommandTransport;

import java.util.concurrent.TimeUnit;

/**
 * A connected device: it holds the channel to it and runs commands on it for its modules.
 */
public abstract class BaseDevice implements Device, CommandTransport {
	/** Wait for an answer when the caller gives none. */
	public static final long DEFAULT_TIMEOUT_MILLIS = 30000;

	protected final CommChannel connection;
	/**
	 * Head of the listener chain handed to the channel; guarded by the instance lock.
	 */
	private CommChannel.EventListener events;

	public BaseDevice(CommChannel connection) {
		this.connection = connection;
	}

	@Override
	public <R extends CommandResponse> R execute(DeviceCommand<R> command) {
		return executeWithTimeout(command, DEFAULT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
	}

	/** Runs the command, waiting up to the given time; null when it was cancelled. */
	public <R extends CommandResponse> R executeWithTimeout(DeviceCommand<R> command, long timeout, TimeUnit unit) {
		return executeWithTimeout(command, timeout, unit, null);
	}

	public <R extends CommandResponse> R executeWithTimeout(DeviceCommand<R> command, long timeout, TimeUnit unit,
			CommChannel.NotificationListener listener) {
		try {
			// The channel takes milliseconds, so the unit is converted here; 2 seconds become
			// 2000.
			return connection.execute(command, unit.toMillis(timeout), listener);
		} catch (RuntimeException e) {
			// Runtime failures such as timeouts and device errors pass unchanged; only checked
			// ones are wrapped, with code -1.
			throw e;
		} catch (Exception e) {
			throw new DeviceRTException(-1, "failed to execute command: " + e.getMessage(), e);
		}
	}

	/** Adds a listener of the events the device reports while no command runs; all added hear each. */
	public synchronized void addEventListener(final CommChannel.EventListener listener) {
		final CommChannel.EventListener before = events;
		// Each call wraps the previous chain, so listeners hear events in the order they were
		// added and none can be removed.
		events = before == null ? listener : new CommChannel.EventListener() {
			@Override
			public void onDeviceEvent(byte[] data) {
				before.onDeviceEvent(data);
				listener.onDeviceEvent(data);
			}
		};
		// The whole chain is set again, replacing what the channel held.
		connection.setEventListener(events);
	}

	@Override
	public void destroy() {
		connection.close();
	}

	@Override
	public boolean isAlive() {
		return connection.isAlive();
	}
}
