/*
 * Base for events that end a device process: a subclass passes its event name, a ProcessState and,
 * on failure, the cause. The three is-methods only compare the state, so a PROCESSING event
 * answers false to all of them. The exception is stored as given, so a subclass that passes one
 * for a non-failed state will still expose it.
 */
package com.newland.mtype.event;

/**
 * The outcome of a device process: success, user cancel or failure with its cause.
 */
public abstract class AbstractProcessDeviceEvent implements DeviceEvent {

	public enum ProcessState {
		/** Still running: an interim report. */
		PROCESSING, SUCCESS, USER_CANCELED, FAILED
	}

	private final String eventName;
	private final ProcessState state;
	private final Throwable exception;

	protected AbstractProcessDeviceEvent(String eventName, ProcessState state, Throwable exception) {
		this.eventName = eventName;
		this.state = state;
		this.exception = exception;
	}

	public String getEventName() {
		return eventName;
	}

	public boolean isSuccess() {
		return state == ProcessState.SUCCESS;
	}

	public boolean isUserCanceled() {
		return state == ProcessState.USER_CANCELED;
	}

	public boolean isFailed() {
		return state == ProcessState.FAILED;
	}

	/** The cause of a failure; null otherwise. */
	public Throwable getException() {
		return exception;
	}
}
