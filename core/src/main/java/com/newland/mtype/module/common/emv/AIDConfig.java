/*
 * Holds one contactless application's EMV parameters as mutable fields, each marked with an
 * EmvTagDefined tag number. A caller fills an instance through the setters and passes it to
 * EmvModule.addAID, while EmvModule.fetchSpecifiedAID and fetchAllAID return instances of it. No
 * accessor checks or converts anything, so the values reach the module exactly as set. Only aid is
 * protected, so subclasses can read it directly, while the other fields are reached only through
 * their accessors.
 */
package com.newland.mtype.module.common.emv;

/**
 * 非接触卡应用配置类（M1卡除外）
 * 
 */
public class AIDConfig extends AbstractEmvPackage {

	/** 应用ID,包括RID的商家所有非接人民币应用AID */
	@EmvTagDefined(tag = 0x9F06)
	protected byte[] aid;

	/** 应用选择标识,为 0 标识部分名称匹配;为 1 标识全部名称匹配 */
	@EmvTagDefined(tag = 0xDF01)
	private Integer appSelectIndicator;

	/** 商家所有非接人民币应用版本号. */
	@EmvTagDefined(tag = 0x9F09)
	private byte[] appVersionNumberTerminal;

	/** 默认行为代码(联机) */
	@EmvTagDefined(tag = 0xDF11)
	private byte[] tacDefault;

	/** 在线行为代码 */
	@EmvTagDefined(tag = 0xDF12)
	private byte[] tacOnLine;

	/** 拒绝行为代码 */
	@EmvTagDefined(tag = 0xDF13)
	private byte[] tacDenial;

	/** 终端脱机最低限额 */
	@EmvTagDefined(tag = 0x9F1B)
	private byte[] terminalFloorLimit;

	/** 用于目标百分比随机选择的阀值(为随机产生的要进行目标百分比随机选择的交易金额的阀值) */
	@EmvTagDefined(tag = 0xDF15)
	private byte[] thresholdValueForBiasedRandomSelection;

	/** 最大目标百分比(用于偏移随机交易选择的最大目标百分比) */
	@EmvTagDefined(tag = 0xDF16)
	private Integer maxTargetPercentageForBiasedRandomSelection;

	/** 目标百分比(用于随机交易选择的目标百分比) */
	@EmvTagDefined(tag = 0xDF17)
	private Integer targetPercentageForRandomSelection;

	/** 联机默认评估DDOL(动态数据授权) */
	@EmvTagDefined(tag = 0xDF14)
	private byte[] defaultDDOL;

	/** 联机PIN支持能力 */
	@EmvTagDefined(tag = 0xDF18)
	private Integer onLinePinCapability;

	/**
	 * 电子现金终端交易限额
	 */
	@EmvTagDefined(tag = 0x9F7B)
	private byte[] ecTransLimit;

	/** 非接脱机最低限额 */
	@EmvTagDefined(tag = 0xDF19)
	private byte[] nciccOffLineFloorLimit;

	/** 非接单笔交易限额 */
	@EmvTagDefined(tag = 0xDF20)
	private byte[] nciccTransLimit;

	/** 非接CVM限额 */
	@EmvTagDefined(tag = 0xDF21)
	private byte[] nciccCVMLimit;

	/** 电子现金支持能力 */
	@EmvTagDefined(tag = 0xDF24)
	private Integer ecCapability;

	/**读写器交易配置类型*/
	@EmvTagDefined(tag = 0xDF25)
	private Integer coreConfigType;


	/**
	 * Leaves every field null. Because the scalar fields are boxed Integer rather than int, an
	 * unset value stays distinguishable from zero.
	 */
	public AIDConfig() {

	}


	/**
	 * Returns the array held in the field itself, not a copy, so changing its bytes changes this
	 * configuration.
	 */
	public byte[] getAid() {
		return aid;
	}

	/**
	 * Stores the caller's array by reference, so a later change to that array shows up here.
	 * Passing null clears the value.
	 */
	public void setAid(byte[] aid) {
		this.aid = aid;
	}

	public Integer getAppSelectIndicator() {
		return appSelectIndicator;
	}

	/**
	 * Stores any Integer as given, including null or values other than 0 and 1.
	 */
	public void setAppSelectIndicator(Integer appSelectIndicator) {
		this.appSelectIndicator = appSelectIndicator;
	}

	public byte[] getAppVersionNumberTerminal() {
		return appVersionNumberTerminal;
	}

	public void setAppVersionNumberTerminal(byte[] appVersionNumberTerminal) {
		this.appVersionNumberTerminal = appVersionNumberTerminal;
	}

	public byte[] getTacDefault() {
		return tacDefault;
	}

	/**
	 * None of the byte-array setters in this class check length or content, and this one is no
	 * exception.
	 */
	public void setTacDefault(byte[] tacDefault) {
		this.tacDefault = tacDefault;
	}

	public byte[] getTacOnLine() {
		return tacOnLine;
	}

	public void setTacOnLine(byte[] tacOnLine) {
		this.tacOnLine = tacOnLine;
	}

	public byte[] getTacDenial() {
		return tacDenial;
	}

	public void setTacDenial(byte[] tacDenial) {
		this.tacDenial = tacDenial;
	}

	public byte[] getTerminalFloorLimit() {
		return terminalFloorLimit;
	}

	/**
	 * The byte layout of this limit is not set here; the bytes are kept exactly as passed.
	 */
	public void setTerminalFloorLimit(byte[] terminalFloorLimit) {
		this.terminalFloorLimit = terminalFloorLimit;
	}

	public byte[] getThresholdValueForBiasedRandomSelection() {
		return thresholdValueForBiasedRandomSelection;
	}

	public void setThresholdValueForBiasedRandomSelection(byte[] thresholdValueForBiasedRandomSelection) {
		this.thresholdValueForBiasedRandomSelection = thresholdValueForBiasedRandomSelection;
	}

	public Integer getMaxTargetPercentageForBiasedRandomSelection() {
		return maxTargetPercentageForBiasedRandomSelection;
	}

	/**
	 * Stored as given. Nothing here keeps it within 0 to 100 or at or above the target percentage.
	 */
	public void setMaxTargetPercentageForBiasedRandomSelection(Integer maxTargetPercentageForBiasedRandomSelection) {
		this.maxTargetPercentageForBiasedRandomSelection = maxTargetPercentageForBiasedRandomSelection;
	}

	public Integer getTargetPercentageForRandomSelection() {
		return targetPercentageForRandomSelection;
	}

	/**
	 * Stored as given, with no range check, like the other percentage.
	 */
	public void setTargetPercentageForRandomSelection(Integer targetPercentageForRandomSelection) {
		this.targetPercentageForRandomSelection = targetPercentageForRandomSelection;
	}

	public byte[] getDefaultDDOL() {
		return defaultDDOL;
	}

	/**
	 * The array is kept by reference, so the caller must not reuse it for other data after this
	 * call.
	 */
	public void setDefaultDDOL(byte[] defaultDDOL) {
		this.defaultDDOL = defaultDDOL;
	}

	public Integer getOnLinePinCapability() {
		return onLinePinCapability;
	}

	/**
	 * Any Integer is accepted; null leaves the value unset.
	 */
	public void setOnLinePinCapability(Integer onLinePinCapability) {
		this.onLinePinCapability = onLinePinCapability;
	}

	public byte[] getEcTransLimit() {
		return ecTransLimit;
	}

	public void setEcTransLimit(byte[] ecTransLimit) {
		this.ecTransLimit = ecTransLimit;
	}

	public byte[] getNciccOffLineFloorLimit() {
		return nciccOffLineFloorLimit;
	}

	/**
	 * Like the other limits, this is a raw byte array with no format check.
	 */
	public void setNciccOffLineFloorLimit(byte[] nciccOffLineFloorLimit) {
		this.nciccOffLineFloorLimit = nciccOffLineFloorLimit;
	}

	public byte[] getNciccTransLimit() {
		return nciccTransLimit;
	}

	public void setNciccTransLimit(byte[] nciccTransLimit) {
		this.nciccTransLimit = nciccTransLimit;
	}

	public byte[] getNciccCVMLimit() {
		return nciccCVMLimit;
	}

	/**
	 * Nothing compares this limit with the single-transaction limit or the floor limit, so keeping
	 * them consistent is up to the caller.
	 */
	public void setNciccCVMLimit(byte[] nciccCVMLimit) {
		this.nciccCVMLimit = nciccCVMLimit;
	}

	public Integer getEcCapability() {
		return ecCapability;
	}

	/**
	 * Stores any Integer, including null, unchanged.
	 */
	public void setEcCapability(Integer ecCapability) {
		this.ecCapability = ecCapability;
	}

	/**
	 * Returns null until setCoreConfigType has been called.
	 */
	public Integer getCoreConfigType() {
		return coreConfigType;
	}

	/**
	 * Last setter of the class. Like the rest, it just overwrites the field, so calling it twice
	 * keeps only the second value.
	 */
	public void setCoreConfigType(Integer coreConfigType) {
		this.coreConfigType = coreConfigType;
	}


}
