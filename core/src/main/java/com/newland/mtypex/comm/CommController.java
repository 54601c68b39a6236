package com.newland.mtypex.comm;

import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/**
 * Runs a command and waits for its answer.
 */
public interface CommController {
	/**
	 * @param timeout milliseconds to wait for the answer
	 * @return the answer, or null when the command was cancelled
	 */
	<R extends CommandResponse> R execute(DeviceCommand<R> command, long timeout) throws Exception;
}
