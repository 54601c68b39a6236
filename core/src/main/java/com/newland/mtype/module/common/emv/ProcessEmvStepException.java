/*
 * Keeps the kernel's integer result code apart from the message, so callers can branch on getCode
 * without parsing text.
 */
package com.newland.mtype.module.common.emv;

/**
 * The kernel answered an EMV step with a result code the flow does not accept.
 */
public class ProcessEmvStepException extends EmvTransferException {
	private static final long serialVersionUID = 1L;
	private final int code;

	public ProcessEmvStepException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
