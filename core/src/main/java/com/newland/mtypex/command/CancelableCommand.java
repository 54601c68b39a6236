/*
 * Makes a command cancellable mid-flight; cancel records the request and forwards it to whichever
 * channel attached itself.
 */
package com.newland.mtypex.command;

import com.newland.mtypex.comm.CommChannel;

/**
 * A command that the caller may cancel while the device works on it; the waiting call then gets
 * a null response.
 */
public abstract class CancelableCommand<R extends CommandResponse> extends DeviceCommand<R> {
	private volatile CommChannel channel;
	private volatile boolean cancelled;

	protected CancelableCommand(int code) {
		super(code);
	}

	/** Called by the channel that runs this command. */
	public void attach(CommChannel channel) {
		this.channel = channel;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void cancel() {
		cancelled = true;
		// Reads the volatile field once so the null check and the call use the same channel;
		// before attach, cancel only sets the flag.
		CommChannel c = channel;
		if (c != null) {
			c.cancel(this);
		}
	}
}
