/*
 * Unchecked base of EMV flow failures, with a message and an optional cause;
 * ProcessEmvStepException adds the kernel's result code.
 */
package com.newland.mtype.module.common.emv;

/**
 * An EMV flow failed.
 */
public class EmvTransferException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public EmvTransferException(String message) {
		super(message);
	}

	public EmvTransferException(String message, Throwable cause) {
		super(message, cause);
	}
}
