package com.newland.mtypex.k21;

/**
 * Serial parity, written into the K21 link configuration by its letter.
 */
public enum Parity {
	None("N");

	private final String code;

	Parity(String code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return code;
	}
}
