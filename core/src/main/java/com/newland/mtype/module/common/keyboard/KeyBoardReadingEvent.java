/*
 * Ties each keyboard input outcome to one process state: cancel and failure leave the value null,
 * and only the value constructor marks SUCCESS. The exception goes to the superclass, so the state
 * and the value cannot disagree.
 */
package com.newland.mtype.module.common.keyboard;

import com.newland.mtype.event.AbstractProcessDeviceEvent;

/**
 * The end of a prompted input: the typed value, a user cancel or a failure.
 */
public class KeyBoardReadingEvent<T> extends AbstractProcessDeviceEvent {
	/**
	 * All three outcomes share this one name, so listeners tell them apart by process state.
	 */
	private static final String EVENT_NAME = "EVENT_KEYBOARD_READING_FINISH";

	private final T inputResult;

	/** The user cancelled the input. */
	public KeyBoardReadingEvent() {
		super(EVENT_NAME, ProcessState.USER_CANCELED, null);
		this.inputResult = null;
	}

	public KeyBoardReadingEvent(T inputResult) {
		super(EVENT_NAME, ProcessState.SUCCESS, null);
		this.inputResult = inputResult;
	}

	public KeyBoardReadingEvent(Exception e) {
		super(EVENT_NAME, ProcessState.FAILED, e);
		this.inputResult = null;
	}

	/** The typed value; null unless the input succeeded. */
	public T getInputResult() {
		return inputResult;
	}
}
