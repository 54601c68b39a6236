/*
 * Card account data bound to EMV tags. It is filled either through the four-argument constructor
 * or by reflection on an instance from the no-argument one; it has no setters, so values are fixed
 * once built.
 */
package com.newland.mtype.module.common.emv;

/**
 * The account data of an EMV card.
 */
public class EmvCardInfo extends AbstractEmvPackage {
	@EmvTagDefined(tag = 0x5A)
	private String cardNo;
	@EmvTagDefined(tag = 0x9F1E)
	private String interfaceDeviceSerialNumber;
	@EmvTagDefined(tag = 0x5F34)
	private String cardSequenceNumber;
	@EmvTagDefined(tag = 0x5F24)
	private String cardExpirationDate;

	/**
	 * Leaves every field null; only reflective access through the tags can fill such an instance.
	 */
	public EmvCardInfo() {
	}

	public EmvCardInfo(String cardNo, String interfaceDeviceSerialNumber, String cardSequenceNumber,
			String cardExpirationDate) {
		this.cardNo = cardNo;
		this.interfaceDeviceSerialNumber = interfaceDeviceSerialNumber;
		this.cardSequenceNumber = cardSequenceNumber;
		this.cardExpirationDate = cardExpirationDate;
	}

	public String getCardNo() {
		return cardNo;
	}

	public String getInterfaceDeviceSerialNumber() {
		return interfaceDeviceSerialNumber;
	}

	public String getCardSequenceNumber() {
		return cardSequenceNumber;
	}

	public String getCardExpirationDate() {
		return cardExpirationDate;
	}
}
