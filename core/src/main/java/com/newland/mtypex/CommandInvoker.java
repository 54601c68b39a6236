/*
 * Marks the type that runs module commands. It also declares the converter that the background
 * path of AbstractDeviceModule uses to turn each answer into a listener event.
 */
package com.newland.mtypex;

import com.newland.mtype.event.DeviceEvent;
import com.newland.mtypex.command.CommandResponse;

/**
 * Runs a module's commands for it (see {@link AbstractDeviceModule}).
 */
public interface CommandInvoker {

	/** Turns a command's answer (or null, for a cancelled command) into the listener's event. */
	interface EventConverter {
		DeviceEvent toDeviceEvent(CommandResponse response);
	}
}
