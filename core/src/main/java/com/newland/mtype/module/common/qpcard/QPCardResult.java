/*
 * Holds what powerOn returns. The no-argument constructor leaves all three fields null, and the
 * arrays are kept as given, not copied.
 */
package com.newland.mtype.module.common.qpcard;

/**
 * The card found when powering on the contactless reader: its kind, serial number and answer to
 * select.
 */
public class QPCardResult {
	private QPCardType cardType;
	private byte[] snr;
	private byte[] ats;

	/** No card information yet. */
	public QPCardResult() {
	}

	public QPCardResult(QPCardType cardType, byte[] snr, byte[] ats) {
		this.cardType = cardType;
		this.snr = snr;
		this.ats = ats;
	}

	public QPCardType getCardType() {
		return cardType;
	}

	public byte[] getSnr() {
		return snr;
	}

	public byte[] getAts() {
		return ats;
	}
}
