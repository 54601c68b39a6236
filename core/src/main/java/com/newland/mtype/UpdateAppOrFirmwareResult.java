/*
 * Immutable holder pairing an update step with the device's response code and SHA-1 digest; the
 * byte array is kept and returned without copying.
 */
package com.newland.mtype;

/**
 * The device's answer to one update step, with the SHA-1 of the data it received.
 */
public class UpdateAppOrFirmwareResult {
	private final UpdateAppState state;
	private final UpdateAppRespCode respCode;
	private final byte[] sha1;

	public UpdateAppOrFirmwareResult(UpdateAppState state, UpdateAppRespCode respCode, byte[] sha1) {
		this.state = state;
		this.respCode = respCode;
		this.sha1 = sha1;
	}

	public UpdateAppState getState() {
		return state;
	}

	public UpdateAppRespCode getRespCode() {
		return respCode;
	}

	public byte[] getSha1() {
		return sha1;
	}
}
