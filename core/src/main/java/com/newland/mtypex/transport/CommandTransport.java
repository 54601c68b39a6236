package com.newland.mtypex.transport;

import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/**
 * Runs one command on the device and returns its answer.
 */
public interface CommandTransport {
	<R extends CommandResponse> R execute(DeviceCommand<R> command);
}
