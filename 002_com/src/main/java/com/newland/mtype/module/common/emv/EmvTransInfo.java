package com.newland.mtype.module.common.emv;

import com.newland.mtype.util.ISOUtils;

import java.util.List;

public class EmvTransInfo extends AbstractEmvPackage {
	
	/**密钥序列号(磁道加密KSN)*/
	@EmvTagDefined(tag=0xDF79)
	private byte[] ksn;

	/**56用于获取应用密文*/
	@EmvTagDefined(tag=0x9F26)
	private byte[] appCryptogram;
	
	/**56用于获取执行结果*/
	@EmvTagDefined(tag=0xDF75)
	private Integer executeRslt;
	
	@EmvTagDefined(tag=0xDF77)
	private byte[] ecashDetails;
	
	/**56用于获取密文信息*/
	@EmvTagDefined(tag=0x9F27)
	private byte cryptogramInformationData;
	
	/**56用于获取发卡行应用数据*/
	@EmvTagDefined(tag=0x9F10)
	private byte[] issuerApplicationData;
	
	/**56用于获取终端不可预知数*/
	@EmvTagDefined(tag=0x9F37)
	private byte[] unpredictableNumber;
	
	/**56用于获取应用交易记数器AC*/
	@EmvTagDefined(tag=0x9F36)
	private byte[] appTransactionCounter;
	
	/**56用于获取终端验证结果*/
	@EmvTagDefined(tag=0x95)
	private byte[] terminalVerificationResults;
	
	/**56用于获取交易日期*/
	@EmvTagDefined(tag=0x9A)
	private String transactionDate;
	
	/**56用于获取交易类型*/
	@EmvTagDefined(tag=0x9C)
	private Integer transactionType;
	
	/**56用于获取交易金额*/
	@EmvTagDefined(tag=0x9F02)
	private String amountAuthorisedNumeric;
	
	/**56用于获取交易币种*/
	@EmvTagDefined(tag=0x5F2A)
	private String transactionCurrencyCode;
	
	/**56用于获取应用交互特征*/
	@EmvTagDefined(tag=0x82)
	private byte[] applicationInterchangeProfile;
	
	/**56用于获取终端国家代码*/
	@EmvTagDefined(tag=0x9F1A)
	private String terminalCountryCode;
	
	/**56用于获取其他金额*/
	@EmvTagDefined(tag=0x9F03)
	private String amountOtherNumeric;
	
	/**56用于获取附加终端性能*/
	@EmvTagDefined(tag=0x9F40)
	private byte[] additionalTerminalCapabilities;
	
	/**56用于获取电子现金发卡行授权码*/
	@EmvTagDefined(tag=0x9F74)
	private byte[] ecIssuerAuthorizationCode;
	
	/**
	 * EMV defines 9F34 as the three-byte CVM result: the method used, its condition and its
	 * outcome.
	 */
	@EmvTagDefined(tag=0x9F34)
	private byte[] cvmRslt;

	@EmvTagDefined(tag=0x9F35)
	private String terminalType;
	
	@EmvTagDefined(tag=0x84)
	private byte[] dedicatedFileName;
	
	@EmvTagDefined(tag=0x9F09)
	private byte[] appVersionNumberTerminal;
	
	@EmvTagDefined(tag=0x9F41)
	private byte[] transactionSequenceCounter;
	
	/**
	 * Tags 91, 71 and 72, together with 8A above, carry the issuer's online response:
	 * authentication data and the two issuer script templates.
	 */
	@EmvTagDefined(tag=0x91)
	private byte[] issuerAuthenticationData;
	
	@EmvTagDefined(tag=0x71)
	private byte[] issuerScriptTemplate1;
	
	@EmvTagDefined(tag=0x72)
	private byte[] issuerScriptTemplate2;
	
	@EmvTagDefined(tag=0xDF31)
	private byte[] scriptExecuteRslt;
	
	@EmvTagDefined(tag=0x9F63)
	private byte[] cardProductIdatification;

	/**用于联机交易时传入主机响应码*/
	@EmvTagDefined(tag=0x8A)
	private String authorisationResponseCode;
	
	@EmvTagDefined(tag=0xDF36)
	private byte[] onLinePin;

	/**
	 * Tag 5A holds the card number as a String. The same number also appears inside the tag 57
	 * track 2 equivalent data below.
	 */
	@EmvTagDefined(tag=0x5A)
	private String cardNo;

	@EmvTagDefined(tag=0x9F1E)
	private String interface_device_serial_number;

	@EmvTagDefined(tag=0x5F34)
	private String cardSequenceNumber;

	/**
	 * Tag 4F is the AID read from the card. The terminal-side AID is tag 9F06 further down, in a
	 * separate field, and the two are never merged here.
	 */
	@EmvTagDefined(tag=0x4F)
	private byte[] aid_card;

	@EmvTagDefined(tag=0x5F24)
	private String cardExpirationDate;

	@EmvTagDefined(tag=0x9F79)
	private String pbocCardFunds;

	@EmvTagDefined(tag=0x9F5D)
	private String qpbocCardFunds;

	@EmvTagDefined(tag=0x9F33)
	private byte[] terminal_capabilities;
	
	@EmvTagDefined(tag=0xDF7C)
	private byte[] inner_transaction_type;
	/**2磁道*/
	@EmvTagDefined(tag=0x57)
	private byte[] track_2_eqv_data;
	

	/**
	 * Tag 9F21 is the EMV transaction time in HHMMSS form. Its date part is tag 9A, held
	 * separately in transactionDate as YYMMDD.
	 */
	@EmvTagDefined(tag=0x9F21)
	private String transaction_time;
	
	@EmvTagDefined(tag=0xDF76)
	private byte[] errorcode;
	
	@EmvTagDefined(tag=0x9F39)
	private String point_of_service_entry_mode;
	@EmvTagDefined(tag=0x9B)
	private byte[] transaction_status_information;
	@EmvTagDefined(tag=0x9F12)
	private String app_preferred_name;
	@EmvTagDefined(tag=0x50)
	private String application_label;
	@EmvTagDefined(tag=0x9F06)
	private byte[] aid;
	

	public byte[] getEcashDetails() {
		return ecashDetails;
	}
	
	public void setEcashDetails(byte[] ecashDetails) {
		this.ecashDetails = ecashDetails;
	}
	/**
	 * Tags 9F77 and 9F78 are kept as raw bytes. No amount conversion is done in this class.
	 */
	@EmvTagDefined(tag=0x9F77)
	private byte[] ec_balance_limit;
	@EmvTagDefined(tag=0x9F78)
	private byte[] ec_single_transaction_limit;
	
	@EmvTagDefined(tag=0xDF78)
	private byte[] pboc55Data;
	
	@EmvTagDefined(tag=0xDF37)
	private Integer interfaceParam;
	
	@EmvTagDefined(tag=0xDF7B)
	private byte[] aidParams;
	
	private List<AID>aidList;
	
    public EmvTransInfo() {
        super();
    }

    public byte[] getKsn() {
		return ksn;
	}

	public void setKsn(byte[] ksn) {
		this.ksn = ksn;
	}

	public byte[] getAppCryptogram() {
        return appCryptogram;
    }

    public void setAppCryptogram(byte[] appCryptogram) {
        this.appCryptogram = appCryptogram;
    }

    /**
     * executeRslt, transactionType and interfaceParam are Integer rather than int, so null means
     * the tag was never set.
     */
    public Integer getExecuteRslt() {
        return executeRslt;
    }

    public void setExecuteRslt(Integer executeRslt) {
        this.executeRslt = executeRslt;
    }

    /**
     * EMV defines tag 9F27 as a single byte, hence the primitive type. A stored 0 cannot be told
     * apart from a tag that was never set.
     */
    public byte getCryptogramInformationData() {
        return cryptogramInformationData;
    }

    public void setCryptogramInformationData(
            byte cryptogramInformationData) {
        this.cryptogramInformationData = cryptogramInformationData;
    }

    public byte[] getIssuerApplicationData() {
        return issuerApplicationData;
    }

    public void setIssuerApplicationData(byte[] issuerApplicationData) {
        this.issuerApplicationData = issuerApplicationData;
    }

    /**
     * EMV defines tag 9F37 as four bytes, the terminal's random input to the cryptogram.
     */
    public byte[] getUnpredictableNumber() {
        return unpredictableNumber;
    }

    public void setUnpredictableNumber(byte[] unpredictableNumber) {
        this.unpredictableNumber = unpredictableNumber;
    }

    /**
     * EMV defines tag 9F36 as the card's two-byte transaction counter.
     */
    public byte[] getAppTransactionCounter() {
        return appTransactionCounter;
    }

    public void setAppTransactionCounter(byte[] appTransactionCounter) {
        this.appTransactionCounter = appTransactionCounter;
    }

    /**
     * Tag 95 is the five-byte TVR, in which each bit flags the result of one terminal check.
     */
    public byte[] getTerminalVerificationResults() {
        return terminalVerificationResults;
    }

    public void setTerminalVerificationResults(
            byte[] terminalVerificationResults) {
        this.terminalVerificationResults = terminalVerificationResults;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public Integer getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(Integer transactionType) {
        this.transactionType = transactionType;
    }

    /**
     * EMV defines tag 9F02 as 12 digits in minor units, e.g. 000000001234 for 12.34 in a
     * two-decimal currency. The String is stored exactly as given.
     */
    public String getAmountAuthorisedNumeric() {
        return amountAuthorisedNumeric;
    }

    public void setAmountAuthorisedNumeric(
            String amountAuthorisedNumeric) {
        this.amountAuthorisedNumeric = amountAuthorisedNumeric;
    }

    /**
     * Tags 5F2A and 9F1A are three-digit ISO 4217 and ISO 3166 numeric codes kept as Strings, e.g.
     * "156" in both for China.
     */
    public String getTransactionCurrencyCode() {
        return transactionCurrencyCode;
    }

    public void setTransactionCurrencyCode(String transactionCurrencyCode) {
        this.transactionCurrencyCode = transactionCurrencyCode;
    }

    public byte[] getApplicationInterchangeProfile() {
        return applicationInterchangeProfile;
    }

    public void setApplicationInterchangeProfile(
            byte[] applicationInterchangeProfile) {
        this.applicationInterchangeProfile = applicationInterchangeProfile;
    }

    public String getTerminalCountryCode() {
        return terminalCountryCode;
    }

    public void setTerminalCountryCode(String terminalCountryCode) {
        this.terminalCountryCode = terminalCountryCode;
    }

    public String getAmountOtherNumeric() {
        return amountOtherNumeric;
    }

    public void setAmountOtherNumeric(String amountOtherNumeric) {
        this.amountOtherNumeric = amountOtherNumeric;
    }
    
    public byte[] getAdditionalTerminalCapabilities() {
        return additionalTerminalCapabilities;
    }

    public void setAdditionalTerminalCapabilities(
            byte[] additionalTerminalCapabilities) {
        this.additionalTerminalCapabilities = additionalTerminalCapabilities;
    }

    public byte[] getEcIssuerAuthorizationCode() {
        return ecIssuerAuthorizationCode;
    }

    public void setEcIssuerAuthorizationCode(byte[] ecIssuerAuthorizationCode) {
        this.ecIssuerAuthorizationCode = ecIssuerAuthorizationCode;
    }

	public byte[] getCvmRslt() {
		return cvmRslt;
	}

	public void setCvmRslt(byte[] cvmRslt) {
		this.cvmRslt = cvmRslt;
	}
    
    public String getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(String terminalType) {
        this.terminalType = terminalType;
    }

	public byte[] getDedicatedFileName() {
		return dedicatedFileName;
	}

	public void setDedicatedFileName(byte[] dedicatedFileName) {
		this.dedicatedFileName = dedicatedFileName;
	}

	public byte[] getAppVersionNumberTerminal() {
		return appVersionNumberTerminal;
	}

	public void setAppVersionNumberTerminal(byte[] appVersionNumberTerminal) {
		this.appVersionNumberTerminal = appVersionNumberTerminal;
	}

	public byte[] getTransactionSequenceCounter() {
		return transactionSequenceCounter;
	}

	public void setTransactionSequenceCounter(byte[] transactionSequenceCounter) {
		this.transactionSequenceCounter = transactionSequenceCounter;
	}

	public byte[] getIssuerAuthenticationData() {
		return issuerAuthenticationData;
	}

	public void setIssuerAuthenticationData(byte[] issuerAuthenticationData) {
		this.issuerAuthenticationData = issuerAuthenticationData;
	}

	public byte[] getIssuerScriptTemplate1() {
		return issuerScriptTemplate1;
	}

	public void setIssuerScriptTemplate1(byte[] issuerScriptTemplate1) {
		this.issuerScriptTemplate1 = issuerScriptTemplate1;
	}

	public byte[] getIssuerScriptTemplate2() {
		return issuerScriptTemplate2;
	}

	public void setIssuerScriptTemplate2(byte[] issuerScriptTemplate2) {
		this.issuerScriptTemplate2 = issuerScriptTemplate2;
	}

	public byte[] getScriptExecuteRslt() {
		return scriptExecuteRslt;
	}

	public void setScriptExecuteRslt(byte[] scriptExecuteRslt) {
		this.scriptExecuteRslt = scriptExecuteRslt;
	}

	public byte[] getCardProductIdatification() {
		return cardProductIdatification;
	}

	public void setCardProductIdatification(byte[] cardProductIdatification) {
		this.cardProductIdatification = cardProductIdatification;
	}

	public String getAuthorisationResponseCode() {
		return authorisationResponseCode;
	}

	public void setAuthorisationResponseCode(String authorisationResponseCode) {
		this.authorisationResponseCode = authorisationResponseCode;
	}

	/**
	 * This returns the stored PIN array itself, so overwriting it after use also clears this
	 * object's copy.
	 */
	public byte[] getOnLinePin() {
		return onLinePin;
	}

	public void setOnLinePin(byte[] onLinePin) {
		this.onLinePin = onLinePin;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getInterface_device_serial_number() {
		return interface_device_serial_number;
	}

	public void setInterface_device_serial_number(String interface_device_serial_number) {
		this.interface_device_serial_number = interface_device_serial_number;
	}

	public String getCardSequenceNumber() {
		return cardSequenceNumber;
	}

	public void setCardSequenceNumber(String cardSequenceNumber) {
		this.cardSequenceNumber = cardSequenceNumber;
	}

	public byte[] getAid_card() {
		return aid_card;
	}

	public void setAid_card(byte[] aid_card) {
		this.aid_card = aid_card;
	}

	public String getCardExpirationDate() {
		return cardExpirationDate;
	}

	public void setCardExpirationDate(String cardExpirationDate) {
		this.cardExpirationDate = cardExpirationDate;
	}

	public String getPbocCardFunds() {
		return pbocCardFunds;
	}

	public void setPbocCardFunds(String pbocCardFunds) {
		this.pbocCardFunds = pbocCardFunds;
	}

	public String getQpbocCardFunds() {
		return qpbocCardFunds;
	}

	public void setQpbocCardFunds(String qpbocCardFunds) {
		this.qpbocCardFunds = qpbocCardFunds;
	}

	public byte[] getTerminal_capabilities() {
		return terminal_capabilities;
	}

	public void setTerminal_capabilities(byte[] terminal_capabilities) {
		this.terminal_capabilities = terminal_capabilities;
	}

	public byte[] getInner_transaction_type() {
		return inner_transaction_type;
	}

	public void setInner_transaction_type(byte[] inner_transaction_type) {
		this.inner_transaction_type = inner_transaction_type;
	}

	public byte[] getTrack_2_eqv_data() {
		return track_2_eqv_data;
	}

	public void setTrack_2_eqv_data(byte[] track_2_eqv_data) {
		this.track_2_eqv_data = track_2_eqv_data;
	}


	public String getTransaction_time() {
		return transaction_time;
	}

	public void setTransaction_time(String transaction_time) {
		this.transaction_time = transaction_time;
	}
	public byte[] getErrorcode() {
		return errorcode;
	}

	public void setErrorcode(byte[] errorcode) {
		this.errorcode = errorcode;
	}
	public String getPoint_of_service_entry_mode() {
		return point_of_service_entry_mode;
	}

	public void setPoint_of_service_entry_mode(String point_of_service_entry_mode) {
		this.point_of_service_entry_mode = point_of_service_entry_mode;
	}
	public byte[] getTransaction_status_information() {
		return transaction_status_information;
	}

	public void setTransaction_status_information(byte[] transaction_status_information) {
		this.transaction_status_information = transaction_status_information;
	}
	public String getApp_preferred_name() {
		return app_preferred_name;
	}
	public void setApp_preferred_name(String app_preferred_name) {
		this.app_preferred_name = app_preferred_name;
	}

	public String getApplication_label() {
		return application_label;
	}

	public void setApplication_label(String application_label) {
		this.application_label = application_label;
	}

    public byte[] getAid() {
        return aid;
    }

    public void setAid(byte[] aid) {
        this.aid = aid;
    }

	public byte[] getEc_balance_limit() {
		return ec_balance_limit;
	}

	public void setEc_balance_limit(byte[] ec_balance_limit) {
		this.ec_balance_limit = ec_balance_limit;
	}

	public byte[] getEc_single_transaction_limit() {
		return ec_single_transaction_limit;
	}

	public void setEc_single_transaction_limit(byte[] ec_single_transaction_limit) {
		this.ec_single_transaction_limit = ec_single_transaction_limit;
	}

	public byte[] getPboc55Data() {
		return pboc55Data;
	}

	public void setPboc55Data(byte[] pboc55Data) {
		this.pboc55Data = pboc55Data;
	}

	public Integer getInterfaceParam() {
		return interfaceParam;
	}

	public void setInterfaceParam(Integer interfaceParam) {
		this.interfaceParam = interfaceParam;
	}

	public byte[] getAidParams() {
		return aidParams;
	}

	public void setAidParams(byte[] aidParams) {
		this.aidParams = aidParams;
	}

	
	/**
	 * Decodes aidParams (tag DF7B) into AID objects on every call and stores nothing. Returns
	 * null, not an empty list, when aidParams is null.
	 */
	public List<AID> getAidList() {
		if(null!=aidParams){
			return ISOUtils.newEmvPackager().a(aidParams,AID.class,2);
		}
		return null;
	}

	public void setAidList(List<AID> aidList) {
		this.aidList = aidList;
	}

	

}
