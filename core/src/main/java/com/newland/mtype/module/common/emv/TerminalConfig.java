/*
 * Mutable EMV package holding the terminal's parameters; each field is bound to its EMV tag, so
 * the packager can move the whole configuration to and from TLV. Every field starts null. The
 * codes and identifiers are held as Strings, the two capability fields as raw byte arrays, and the
 * currency exponent as an Integer. Nothing here validates a value, so formatting is the caller's
 * job.
 */
package com.newland.mtype.module.common.emv;

/**
 * The terminal's EMV parameters.
 */
public class TerminalConfig extends AbstractEmvPackage {
	/** 终端国家代码 */
	@EmvTagDefined(tag = 0x9F1A)
	private String terminalCountryCode;
	/** 交易货币代码 */
	@EmvTagDefined(tag = 0x5F2A)
	private String transactionCurrencyCode;
	/** 交易货币指数 */
	@EmvTagDefined(tag = 0x5F36)
	private Integer transactionCurrencyExp;
	/** 终端性能 */
	@EmvTagDefined(tag = 0x9F33)
	private byte[] terminalCapabilities;
	/** 终端附加性能 */
	@EmvTagDefined(tag = 0x9F40)
	private byte[] additionalTerminalCapabilities;
	/** 终端类型 */
	@EmvTagDefined(tag = 0x9F35)
	private String terminalType;
	/** 接口设备序列号 */
	@EmvTagDefined(tag = 0x9F1E)
	private String interfaceDeviceSerialNumber;
	/** 商户标识 */
	@EmvTagDefined(tag = 0x9F16)
	private String merchantIdentifier;
	/** 终端标识 */
	@EmvTagDefined(tag = 0x9F1C)
	private String terminalIdentification;
	/** 商户名称 */
	@EmvTagDefined(tag = 0x9F4E)
	private String merchantName;

	public String getTerminalCountryCode() {
		return terminalCountryCode;
	}

	public void setTerminalCountryCode(String terminalCountryCode) {
		this.terminalCountryCode = terminalCountryCode;
	}

	public String getTransactionCurrencyCode() {
		return transactionCurrencyCode;
	}

	/**
	 * EMV expects numeric ISO country and currency codes; the String is stored without any check
	 * on its digits or length.
	 */
	public void setTransactionCurrencyCode(String transactionCurrencyCode) {
		this.transactionCurrencyCode = transactionCurrencyCode;
	}

	public Integer getTransactionCurrencyExp() {
		return transactionCurrencyExp;
	}

	/**
	 * The currency exponent is the number of minor-unit digits, for example 2 when amounts are
	 * counted in cents.
	 */
	public void setTransactionCurrencyExp(Integer transactionCurrencyExp) {
		this.transactionCurrencyExp = transactionCurrencyExp;
	}

	public byte[] getTerminalCapabilities() {
		return terminalCapabilities;
	}

	/**
	 * Terminal capabilities (9F33) are three bytes in EMV and additional capabilities (9F40) are
	 * five; the setters do not check lengths, so any array is stored.
	 */
	public void setTerminalCapabilities(byte[] terminalCapabilities) {
		this.terminalCapabilities = terminalCapabilities;
	}

	public byte[] getAdditionalTerminalCapabilities() {
		return additionalTerminalCapabilities;
	}

	public void setAdditionalTerminalCapabilities(byte[] additionalTerminalCapabilities) {
		this.additionalTerminalCapabilities = additionalTerminalCapabilities;
	}

	public String getTerminalType() {
		return terminalType;
	}

	public void setTerminalType(String terminalType) {
		this.terminalType = terminalType;
	}

	public String getInterfaceDeviceSerialNumber() {
		return interfaceDeviceSerialNumber;
	}

	/**
	 * Tag 9F1E is also bound in EmvCardInfo, so both packages carry the interface device serial
	 * number.
	 */
	public void setInterfaceDeviceSerialNumber(String interfaceDeviceSerialNumber) {
		this.interfaceDeviceSerialNumber = interfaceDeviceSerialNumber;
	}

	public String getMerchantIdentifier() {
		return merchantIdentifier;
	}

	public void setMerchantIdentifier(String merchantIdentifier) {
		this.merchantIdentifier = merchantIdentifier;
	}

	public String getTerminalIdentification() {
		return terminalIdentification;
	}

	public void setTerminalIdentification(String terminalIdentification) {
		this.terminalIdentification = terminalIdentification;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}
}
