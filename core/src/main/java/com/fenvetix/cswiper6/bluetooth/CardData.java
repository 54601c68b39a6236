/*
 * A plain mutable holder with one getter and setter per field, no validation and no link between
 * fields. Fields stay null or zero until set, so a listener reads back only what the facade filled
 * in.
 */
package com.fenvetix.cswiper6.bluetooth;

/** The card and PIN data a facade collects for its listener callbacks (shared by both facades). */
public class CardData {
	private String ksn;
	private String firstTrackData;
	private String secondThirdTrackData;
	/**
	 * Lengths are set apart from the track strings and never checked against them.
	 */
	private int track1Length;
	private int track2Length;
	private int track3Length;
	/**
	 * Stored exactly as given; no masking happens here.
	 */
	private String maskedPAN;
	private String expiryDate;
	private String acctNo;
	private String randomNumber;
	private String pin;
	/**
	 * Independent of pin: nothing keeps it equal to the PIN's length.
	 */
	private int pinLength;
	/**
	 * Both arrays are kept and returned as the same reference, not copied, so later changes by the
	 * caller show through.
	 */
	private byte[] mac;
	private byte[] macRandom;

	public String getKsn() {
		return ksn;
	}

	public void setKsn(String ksn) {
		this.ksn = ksn;
	}

	public String getFirstTrackData() {
		return firstTrackData;
	}

	public void setFirstTrackData(String firstTrackData) {
		this.firstTrackData = firstTrackData;
	}

	public String getSecondThirdTrackData() {
		return secondThirdTrackData;
	}

	public void setSecondThirdTrackData(String secondThirdTrackData) {
		this.secondThirdTrackData = secondThirdTrackData;
	}

	public int getTrack1Length() {
		return track1Length;
	}

	public void setTrack1Length(int track1Length) {
		this.track1Length = track1Length;
	}

	public int getTrack2Length() {
		return track2Length;
	}

	public void setTrack2Length(int track2Length) {
		this.track2Length = track2Length;
	}

	public int getTrack3Length() {
		return track3Length;
	}

	public void setTrack3Length(int track3Length) {
		this.track3Length = track3Length;
	}

	public String getMaskedPAN() {
		return maskedPAN;
	}

	public void setMaskedPAN(String maskedPAN) {
		this.maskedPAN = maskedPAN;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getAcctNo() {
		return acctNo;
	}

	public void setAcctNo(String acctNo) {
		this.acctNo = acctNo;
	}

	public String getRandomNumber() {
		return randomNumber;
	}

	public void setRandomNumber(String randomNumber) {
		this.randomNumber = randomNumber;
	}

	public String getPIN() {
		return pin;
	}

	public void setPIN(String pin) {
		this.pin = pin;
	}

	public int getPinLength() {
		return pinLength;
	}

	public void setPinLength(int pinLength) {
		this.pinLength = pinLength;
	}

	public byte[] getMac() {
		return mac;
	}

	public void setMac(byte[] mac) {
		this.mac = mac;
	}

	public byte[] getMacRandom() {
		return macRandom;
	}

	public void setMacRandom(byte[] macRandom) {
		this.macRandom = macRandom;
	}
}
