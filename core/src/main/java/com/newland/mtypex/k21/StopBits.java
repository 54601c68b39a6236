package com.newland.mtypex.k21;

/**
 * Serial stop bits, written into the K21 link configuration by their count.
 */
public enum StopBits {
	One("1");

	private final String code;

	StopBits(String code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return code;
	}
}
