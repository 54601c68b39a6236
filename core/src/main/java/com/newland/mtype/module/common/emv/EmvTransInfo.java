/*
 * Holds the data of one EMV/QPBOC card transaction as a flat bean, with most fields bound by an
 * @EmvTagDefined annotation to an EMV tag number. Each value is kept in the form its field
 * declares: byte[] for raw tag bytes, String for text or digit values, and Integer or primitive
 * byte for small numbers. Apart from getAidList, every getter and setter moves its value in or out
 * as is, with no check and no copy. Beyond the tagged fields, the class keeps an AID selection map
 * keyed by AID content, a PIN input type and an untagged aidList field. getAidList is the only
 * accessor with logic: it rebuilds its result from aidParams through the EMV packager on each
 * call.
 */
package com.newland.mtype.module.common.emv;

import com.newland.mtype.util.ISOUtils;

import java.util.List;
import java.util.Arrays;
import java.util.TreeMap;

/**
 * The only constructor takes no arguments, so each reference field starts null and each primitive
 * byte field starts at 0 until a setter assigns it.
 */
public class EmvTransInfo extends AbstractEmvPackage {

	//终端支持的AID列表	
	@EmvTagDefined(tag = 0x9F06)
	private byte[] aid_terminal;
	
	//卡片应用标识符 	
	@EmvTagDefined(tag = 0x4F)
	private byte[] aid_card;
		
	//应用优先指示器	
	@EmvTagDefined(tag = 0x87)
	private byte applicationPriorityIndicator;
	
	/**
	 * Bound to tag 0x9F6B and kept apart from track_2_eqv_data (tag 0x57); both hold raw bytes,
	 * and neither setter converts between or syncs the two.
	 */
	@EmvTagDefined(tag = 0x9F6B)
	private byte[] track_2_data;
	
	@EmvTagDefined(tag = 0xDF1C)
	private byte[] multiAppSelectValue;
	
	//卡交易限定信息	
	@EmvTagDefined(tag = 0x9F6C)
	private byte[] cardTransactionQualifiers;
	
	//发卡行代码表索引	
	@EmvTagDefined(tag = 0x9F11)
	private String IssuerCodeTableIndex;
	
	//持卡人姓名	
	@EmvTagDefined(tag = 0x5F20)
	private String cardholderName;
	
	@EmvTagDefined(tag = 0x9F16)
	private String merchantIdentifier;
	
	//应用标签	
	@EmvTagDefined(tag = 0x50)
	private String applicationLabel;
	
	//应用首选名称	
	@EmvTagDefined(tag = 0x9F12)
	private String appPreferredName;
	
	//国际交易累计次数上限	
	@EmvTagDefined(tag = 0x9F53)
	private byte[] transactionCounterInternationalLimit;
	
	//持卡人验证方法(CVM)列表
	@EmvTagDefined(tag = 0x8E)	
	private byte[] cvmList;
	
	//应用生效日期	
	@EmvTagDefined(tag = 0x5F25)
	private String appEffectiveDate;
	
	//语言偏好	
	@EmvTagDefined(tag = 0x5F2D)
	private String languagePreference;
	
	//服务代码(借记/贷记及鉴别要求)	
	@EmvTagDefined(tag = 0x5F30)
	private String serviceCode;
	
	//应用用途控制	
	@EmvTagDefined(tag = 0x9F07)
	private byte[] appUsageControl;
	
	//发卡行行动代码，缺省
	@EmvTagDefined(tag = 0x9F0D)
	private byte[] issuerActionCodeDefault;
	
	//发卡行行动代码，拒绝
	@EmvTagDefined(tag = 0x9F0E)
	private byte[] issuerActionCodeDenial;
	
	//发卡行行动代码，联机
	@EmvTagDefined(tag = 0x9F0F)
	private byte[] issuerActionCodeOnline;
	
	
	//应用密文 
	@EmvTagDefined(tag = 0x9F26)
	private byte[] appCryptogram;
	
	//执行结果	
	@EmvTagDefined(tag = 0xDF75)
	private Integer executeRslt;
	
	// 密文信息数据	
	@EmvTagDefined(tag = 0x9f27)
	private byte cryptogramInformationData;
	
	//发卡行应用数据	
	@EmvTagDefined(tag = 0x9F10)
	private byte[] issuerApplicationData;
	
	//不可预知数	
	@EmvTagDefined(tag = 0x9F37)
	private byte[] unpredictableNumber;
	
	//应用交易计数器	
	@EmvTagDefined(tag = 0x9F36)
	private byte[] appTransactionCounter;
	
	//终端验证结果	
	@EmvTagDefined(tag = 0x95)
	private byte[] terminalVerificationResults;
	
	//交易日期	
	@EmvTagDefined(tag = 0x9A)
	private String transactionDate;
	
	//交易类型	
	@EmvTagDefined(tag = 0x9C)
	private Integer transactionType;
	
	//授权金额（十进制ascii码）	
	@EmvTagDefined(tag = 0x9F02)
	private String amountAuthorisedNumeric;
	
	//交易货币代码	
	@EmvTagDefined(tag = 0x5F2A)
	private String transactionCurrencyCode;
	
	//应用交互特征	
	@EmvTagDefined(tag = 0x82)
	private byte[] applicationInterchangeProfile;
	
	//终端国家代码	
	@EmvTagDefined(tag = 0x9F1A)
	private String terminalCountryCode;
	
	//其它金额（十进制ascii码）	
	@EmvTagDefined(tag = 0x9F03)
	private String amountOtherNumeric;
	
	//终端附加能力	
	@EmvTagDefined(tag = 0x9F40)
	private byte[] additionalTerminalCapabilities;
	
	//电子现金发卡行授权码	
	@EmvTagDefined(tag = 0x9f74)
	private byte[] ecIssuerAuthorizationCode;
	
	//QPBOC的CVMRSL
	@EmvTagDefined(tag = 0x9F34)
	private byte[] cvmRslt;
	
	//终端类型	
	@EmvTagDefined(tag = 0x9F35)
	private String terminalType;
	
	//专用文件名称	
	@EmvTagDefined(tag = 0x84)
	private byte[] dedicatedFileName;
	
	//应用版本号 终端	
	@EmvTagDefined(tag = 0x9F09)
	private byte[] appVersionNumberTerminal;
	
	//交易序列计数器	
	@EmvTagDefined(tag = 0x9f41)
	private byte[] transactionSequenceCounter;
	
	//发卡行认证数据	
	@EmvTagDefined(tag = 0x91)
	private byte[] issuerAuthenticationData;
	
	//发卡行脚本模板-1	
	@EmvTagDefined(tag = 0x71)
	private byte[] issuerScriptTemplate1;
	
	//发卡行脚本模板-2	
	@EmvTagDefined(tag = 0x72)
	private byte[] issuerScriptTemplate2;
	
	//脚本执行结果	
	@EmvTagDefined(tag = 0xDF31)
	private byte[] scriptExecuteRslt;
	
	//卡片产品标识	
	@EmvTagDefined(tag = 0x9f63)
	private byte[] cardProductIdatification;
		
	//发卡行POS应答代码
	/**用于联机交易时传入主机响应码*/
	@EmvTagDefined(tag = 0x8A)
	private String authorisationResponseCode;
	
	//芯片序列号	
	@EmvTagDefined(tag = 0xDF32)
	private byte[] chipSerialNo;
	
	//联机PBOC 激活会话密钥数据	
	@EmvTagDefined(tag = 0xDF33)
	private byte[] sessionKeyData;
	
	//读卡时间	
	@EmvTagDefined(tag = 0xDF34)
	private String terminalReadingTime;
	
	//联机PIN	
	@EmvTagDefined(tag = 0xDF36)
	private byte[] onLinePin;
	
	//电子现金明细	
	@EmvTagDefined(tag = 0xdf77)
	private byte[] ecashDetails;
	
	//签名标志	
	@EmvTagDefined(tag = 0xDF1E)
	private Integer signFlag;
	
	/**
	 * The card number is held as a String, while the track fields are byte[]; setCardNo stores
	 * whatever it is given, so nothing here masks or checks its format.
	 */
	@EmvTagDefined(tag = 0x5A)
	private String cardNo;

	@EmvTagDefined(tag = 0x9F1E)
	private String interface_device_serial_number;
	
	
	@EmvTagDefined(tag = 0x5F34)
	private String cardSequenceNumber;

	@EmvTagDefined(tag = 0x5F24)
	private String cardExpirationDate;    
	
	@EmvTagDefined(tag = 0x9f79)
	private String pbocCardFunds;    
	
	@EmvTagDefined(tag = 0x9F5D)
	private String qpbocCardFunds;    

	@EmvTagDefined(tag = 0x9f33)
	private byte[] terminal_capabilities;         
	
	@EmvTagDefined(tag = 0xdf7c)
	private byte[] inner_transaction_type;         
	
	@EmvTagDefined(tag = 0x57)
	private byte[] track_2_eqv_data;           
	
	@EmvTagDefined(tag = 0x9f21)
	private String transaction_time;              
	
	@EmvTagDefined(tag = 0xdf76)
	private byte[] errorcode;                     
	
	@EmvTagDefined(tag = 0x9f39)
	private String point_of_service_entry_mode;   
	
	/**密钥序列号(磁道加密KSN)*/
	@EmvTagDefined(tag = 0xdf79)
	private byte[] ksn;               

	/**
	 * Primitive byte, so when it is unset it reads as 0 and cannot be told apart from a real 0;
	 * the byte[], String and Integer fields stay null instead.
	 */
	@EmvTagDefined(tag = 0xDF7D)
	private byte operating_modes;
	
	/**
	 * Hex literals ignore case, so 0x9b is the same int as 0x9B; the same holds for the other
	 * lower-case tags in this class.
	 */
	@EmvTagDefined(tag = 0x9b)
	private byte[] transaction_status_information;

	/**
	 * Keyed by AID bytes, compared by content. This field is not bound to any EMV tag, unlike the
	 * annotated fields.
	 */
	private TreeMap<byte[], AIDSelect> aidSelectMap = new TreeMap<byte[], AIDSelect>(Arrays::compare);
	
	/**
	 * One selectable application: its index, its AID bytes and a display name. The fields are set
	 * once in the constructor and have no setters, but aid keeps the caller's array by reference,
	 * so later changes to that array show up here.
	 */
	public static final class AIDSelect {
		
	    private int index;
	    
	    private byte[] aid;
	    
	    private String name; 
	    
	    /**
	     * No argument is checked; a null aid or name is stored as given and comes back unchanged
	     * from the getters.
	     */
	    public AIDSelect(int index, byte[] aid, String name){
	    	this.index = index;
	    	this.aid = aid;
	    	this.name = name;
	    }
	    
	    public int getIndex() {
			return index;
		}
	    
		/**
		 * Returns the stored array itself. If the same array instance is also a key in
		 * aidSelectMap, changing its bytes changes its sort position in a way the TreeMap cannot
		 * see, and later lookups may miss it.
		 */
		public byte[] getAid() {
			return aid;
		}
		
		public String getName() {
			return name;
		}
		
	}
	
	/**
	 * Integer rather than int, so null means the flag was never set; unboxing that null into an
	 * int throws NullPointerException.
	 */
	public Integer getSignFlag() {
		return signFlag;
	}

	public void setSignFlag(Integer signFlag) {
		this.signFlag = signFlag;
	}	
	
	/**
	 * Like every byte[] getter in this class, returns the stored array itself rather than a copy,
	 * so changes a caller makes to it are seen by this object.
	 */
	public byte[] getFormFactorIndicator() {
		return formFactorIndicator;
	}

	public void setFormFactorIndicator(byte[] formFactorIndicator) {
		this.formFactorIndicator = formFactorIndicator;
	}


	/**
	 * Declared after its accessors; field order has no effect in Java, and the annotation binds it
	 * to tag 0x9F6E just like the fields declared above.
	 */
	@EmvTagDefined(tag = 0x9f6e)
	private byte[] formFactorIndicator;                                                       
	
	
	/**
	 * Returns 0 both when the indicator was never set and when it really is 0.
	 */
	public byte getApplicationPriorityIndicator() {
		return applicationPriorityIndicator;
	}

	public void setApplicationPriorityIndicator(
			byte applicationPriorityIndicator) {
		this.applicationPriorityIndicator = applicationPriorityIndicator;
	}

	/**
	 * Returns the same array that was last passed to setTrack_2_data, or null if none was passed.
	 */
	public byte[] getTrack_2_data() {
		return track_2_data;
	}

	public void setTrack_2_data(byte[] track_2_data) {
		this.track_2_data = track_2_data;
	}

	public byte[] getMultiAppSelectValue() {
		return multiAppSelectValue;
	}

	public void setMultiAppSelectValue(byte[] multiAppSelectValue) {
		this.multiAppSelectValue = multiAppSelectValue;
	}

	public void setCardTransactionQualifiers(byte[] cardTransactionQualifiers) {
		this.cardTransactionQualifiers = cardTransactionQualifiers;
	}

	public byte[] getCardTransactionQualifiers() {
		return cardTransactionQualifiers;
	}
	
	
	/**
	 * The field name starts with a capital letter, so the setter's parameter issuerCodeTableIndex
	 * does not shadow it, and the assignment works without this.
	 */
	public String getIssuerCodeTableIndex() {
		return IssuerCodeTableIndex;
	}

	public void setIssuerCodeTableIndex(String issuerCodeTableIndex) {
		IssuerCodeTableIndex = issuerCodeTableIndex;
	}

	public String getCardholderName() {
		return cardholderName;
	}

	public void setCardholderName(String cardholderName) {
		this.cardholderName = cardholderName;
	}

	public String getMerchantIdentifier() {
		return merchantIdentifier;
	}

	public void setMerchantIdentifier(String merchantIdentifier) {
		this.merchantIdentifier = merchantIdentifier;
	}

	public String getApplicationLabel() {
		return applicationLabel;
	}

	public void setApplicationLabel(String applicationLabel) {
		this.applicationLabel = applicationLabel;
	}

	public String getAppPreferredName() {
		return appPreferredName;
	}

	public void setAppPreferredName(String appPreferredName) {
		this.appPreferredName = appPreferredName;
	}

	public byte[] getTransactionCounterInternationalLimit() {
		return transactionCounterInternationalLimit;
	}

	public void setTransactionCounterInternationalLimit(
			byte[] transactionCounterInternationalLimit) {
		this.transactionCounterInternationalLimit = transactionCounterInternationalLimit;
	}

	public byte[] getCvmList() {
		return cvmList;
	}

	public void setCvmList(byte[] cvmList) {
		this.cvmList = cvmList;
	}

	public String getAppEffectiveDate() {
		return appEffectiveDate;
	}

	public void setAppEffectiveDate(String appEffectiveDate) {
		this.appEffectiveDate = appEffectiveDate;
	}

	public String getLanguagePreference() {
		return languagePreference;
	}

	public void setLanguagePreference(String languagePreference) {
		this.languagePreference = languagePreference;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	public byte[] getAppUsageControl() {
		return appUsageControl;
	}

	public void setAppUsageControl(byte[] appUsageControl) {
		this.appUsageControl = appUsageControl;
	}

	public byte[] getIssuerActionCodeDefault() {
		return issuerActionCodeDefault;
	}

	public void setIssuerActionCodeDefault(byte[] issuerActionCodeDefault) {
		this.issuerActionCodeDefault = issuerActionCodeDefault;
	}

	public byte[] getIssuerActionCodeDenial() {
		return issuerActionCodeDenial;
	}

	public void setIssuerActionCodeDenial(byte[] issuerActionCodeDenial) {
		this.issuerActionCodeDenial = issuerActionCodeDenial;
	}

	public byte[] getIssuerActionCodeOnline() {
		return issuerActionCodeOnline;
	}

	public void setIssuerActionCodeOnline(byte[] issuerActionCodeOnline) {
		this.issuerActionCodeOnline = issuerActionCodeOnline;
	}

	
	public byte[] getAppCryptogram() {
		return appCryptogram;
	}

	public void setAppCryptogram(byte[] appCryptogram) {
		this.appCryptogram = appCryptogram;
	}

	/**
	 * null when no result has been stored; check for null before comparing with ==, because that
	 * compares Integer references, not values.
	 */
	public Integer getExecuteRslt() {
		return executeRslt;
	}

	public void setExecuteRslt(Integer executeRslt) {
		this.executeRslt = executeRslt;
	}

	/**
	 * The tag is written as 0x9f27, which is the same int as 0x9F27 (40743). As a primitive byte,
	 * this value reads 0 when unset.
	 */
	public byte getCryptogramInformationData() {
		return cryptogramInformationData;
	}

	public void setCryptogramInformationData(byte cryptogramInformationData) {
		this.cryptogramInformationData = cryptogramInformationData;
	}

	public byte[] getIssuerApplicationData() {
		return issuerApplicationData;
	}

	public void setIssuerApplicationData(byte[] issuerApplicationData) {
		this.issuerApplicationData = issuerApplicationData;
	}

	public byte[] getUnpredictableNumber() {
		return unpredictableNumber;
	}

	public void setUnpredictableNumber(byte[] unpredictableNumber) {
		this.unpredictableNumber = unpredictableNumber;
	}

	public byte[] getAppTransactionCounter() {
		return appTransactionCounter;
	}

	public void setAppTransactionCounter(byte[] appTransactionCounter) {
		this.appTransactionCounter = appTransactionCounter;
	}

	public byte[] getTerminalVerificationResults() {
		return terminalVerificationResults;
	}

	public void setTerminalVerificationResults(byte[] terminalVerificationResults) {
		this.terminalVerificationResults = terminalVerificationResults;
	}

	public String getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(String transactionDate) {
		this.transactionDate = transactionDate;
	}

	/**
	 * Integer, so int t = info.getTransactionType() throws NullPointerException when no type has
	 * been set.
	 */
	public Integer getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(Integer transactionType) {
		this.transactionType = transactionType;
	}

	/**
	 * The setter takes any String; it checks neither the digits nor the length, so the caller must
	 * supply the decimal ASCII form the field comment asks for.
	 */
	public String getAmountAuthorisedNumeric() {
		return amountAuthorisedNumeric;
	}

	public void setAmountAuthorisedNumeric(String amountAuthorisedNumeric) {
		this.amountAuthorisedNumeric = amountAuthorisedNumeric;
	}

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

	public byte[] getChipSerialNo() {
		return chipSerialNo;
	}

	public void setChipSerialNo(byte[] chipSerialNo) {
		this.chipSerialNo = chipSerialNo;
	}

	public byte[] getSessionKeyData() {
		return sessionKeyData;
	}

	public void setSessionKeyData(byte[] sessionKeyData) {
		this.sessionKeyData = sessionKeyData;
	}

	public String getTerminalReadingTime() {
		return terminalReadingTime;
	}

	public void setTerminalReadingTime(String terminalReadingTime) {
		this.terminalReadingTime = terminalReadingTime;
	}

	/**
	 * Holds PIN bytes by reference; clearing the array returned here also clears this object's
	 * copy, since both are the same array.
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

	public void setInterface_device_serial_number(
			String interface_device_serial_number) {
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

	public byte[] getAid_terminal() {
		return aid_terminal;
	}

	public void setAid_terminal(byte[] aid_terminal) {
		this.aid_terminal = aid_terminal;
	}
	
	public byte getOperating_modes() {
		return operating_modes;
	}

	public void setOperating_modes(byte operating_modes) {
		this.operating_modes = operating_modes;
	}

	/**
	 * Returns the live map, so a put or remove through it changes this object. Keys are ordered by
	 * Arrays.compare, which compares bytes as signed values in lexicographic order, with a shorter
	 * array that is a prefix sorting first. For example, A0 00 00 03 33 sorts before A0 00 00 03
	 * 33 01 01, and because 0xA0 is -96 as a signed byte, A0... sorts before 10.... Two different
	 * arrays with equal content count as the same key, so putting one replaces the entry made with
	 * the other.
	 */
	public TreeMap<byte[], AIDSelect> getAidSelectMap() {
		return aidSelectMap;
	}

	/**
	 * Replaces the map reference outright, so the passed map's own comparator decides lookups from
	 * then on. A TreeMap built without a comparator throws ClassCastException on the first put,
	 * because byte[] is not Comparable, and passing null makes getAidSelectMap return null.
	 */
	public void setAidSelectMap(TreeMap<byte[], AIDSelect> aidSelectMap) {
		this.aidSelectMap = aidSelectMap;
	}


	public EmvPinInputType getEmvPinInputType() {
		return emvPinInputType;
	}

	public void setEmvPinInputType(EmvPinInputType emvPinInputType) {
		this.emvPinInputType = emvPinInputType;
	}
	
	private EmvPinInputType emvPinInputType;
	
	public byte[] getEcashDetails() {
		return ecashDetails;
	}

	public void setEcashDetails(byte[] ecashDetails) {
		this.ecashDetails = ecashDetails;
	}
	
	public byte[] getTransaction_status_information() {
		return transaction_status_information;
	}

	public void setTransaction_status_information(
			byte[] transaction_status_information) {
		this.transaction_status_information = transaction_status_information;
	}
	
	
	/**
	 * Bound to tag 0xdf78, the same int (57208) as pboc55Data's 0xDF78. The two are separate
	 * fields: setting one leaves the other unchanged.
	 */
	public byte[] getPboc_55_DATA() {
		return pboc_55_DATA;
	}

	public void setPboc_55_DATA(byte[] pboc_55_DATA) {
		this.pboc_55_DATA = pboc_55_DATA;
	}
	
	public byte[] getKsn() {
		return ksn;
	}

	public void setKsn(byte[] ksn) {
		this.ksn = ksn;
	}
	/**
	 * Declared after its accessors; it shares tag 0xDF78 with pboc55Data below.
	 */
	@EmvTagDefined(tag = 0xdf78)
	private byte[] pboc_55_DATA;
	
	public String getIssuerCountryCode() {
		return issuerCountryCode;
	}

	public void setIssuerCountryCode(String issuerCountryCode) {
		this.issuerCountryCode = issuerCountryCode;
	}
	/**
	 * Bound to tag 0x5F28 and stored as the String given, with no check on length or digits.
	 */
	@EmvTagDefined(tag = 0x5f28)
	private String issuerCountryCode;

	/**
	 * Shares tag 0x9F12 with appPreferredName; they are separate fields, each with its own
	 * accessors, and one does not follow the other.
	 */
	@EmvTagDefined(tag=0x9F12)
	private String app_preferred_name;
	/**
	 * Shares tag 0x50 with applicationLabel; the values are stored separately.
	 */
	@EmvTagDefined(tag=0x50)
	private String application_label;
	/**
	 * Shares tag 0x9F06 with aid_terminal; setAid and setAid_terminal each write only their own
	 * field.
	 */
	@EmvTagDefined(tag=0x9F06)
	private byte[] aid;
	
	/**
	 * Raw bytes for tag 0x9F77; no numeric conversion is done here, so callers read the bytes
	 * themselves.
	 */
	@EmvTagDefined(tag=0x9F77)
	private byte[] ec_balance_limit;
	@EmvTagDefined(tag=0x9F78)
	private byte[] ec_single_transaction_limit;
	
	@EmvTagDefined(tag=0xDF78)
	private byte[] pboc55Data;
	
	/**
	 * Integer, so null stands for unset, like executeRslt and signFlag.
	 */
	@EmvTagDefined(tag=0xDF37)
	private Integer interfaceParam;
	
	/**
	 * Encoded bytes that getAidList decodes on each call; replacing them with setAidParams changes
	 * what the next getAidList call returns.
	 */
	@EmvTagDefined(tag=0xDF7B)
	private byte[] aidParams;
	
	private List<AID>aidList;
	
    /**
     * Calls the AbstractEmvPackage no-argument constructor; every field set up in this class keeps
     * its default apart from aidSelectMap, which starts as an empty content-compared TreeMap.
     */
    public EmvTransInfo() {
        super();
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
	 * Builds a fresh list on each call instead of caching one, so two calls return different list
	 * objects even when aidParams is unchanged.
	 */
	public List<AID> getAidList() {
		if(null!=aidParams){
			// Gets a packager from ISOUtils.newEmvPackager() each time and asks it to unpack
			// aidParams into AID objects; any failure while decoding comes from that packager
			// call.
			return ISOUtils.newEmvPackager().unpackList(aidParams,AID.class,2);
		}
		// Returns null, not an empty list, when aidParams has never been set, so callers must
		// check for null before iterating.
		return null;
	}

	public void setAidList(List<AID> aidList) {
		this.aidList = aidList;
	}
}
