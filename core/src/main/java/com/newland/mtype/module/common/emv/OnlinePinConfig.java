/*
 * Holds the settings for one online PIN entry as a mutable bean: working key, PIN management type,
 * maximum input length, padding bytes, an enter-key flag, timeout, display text and extra
 * configuration bytes. Every setter stores its argument without validation, and every getter
 * returns the stored value.
 */
package com.newland.mtype.module.common.emv;

import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;

public class OnlinePinConfig {
	private WorkingKey workingKey;
	private PinManageType pinManageType;
	private int inputMaxLen;
	private byte[] pinPadding;
	private boolean isEnterEnabled;
	private int timeout;
	private String displayContent;
	
	private byte[] additionalParam;
	
	public OnlinePinConfig() {
		super();
		// Unlike the other fields, which keep Java defaults (null, 0, false), timeout starts at
		// -1, so a config whose timeout was never set differs from one set to 0.
		this.timeout = -1;
	}

	public WorkingKey getWorkingKey() {
		return workingKey;
	}

	public void setWorkingKey(WorkingKey workingKey) {
		this.workingKey = workingKey;
	}

	public PinManageType getPinManageType() {
		return pinManageType;
	}

	public void setPinManageType(PinManageType pinManageType) {
		this.pinManageType = pinManageType;
	}

	public int getInputMaxLen() {
		return inputMaxLen;
	}

	public void setInputMaxLen(int inputMaxLen) {
		this.inputMaxLen = inputMaxLen;
	}

	public byte[] getPinPadding() {
		return pinPadding;
	}

	/**
	 * The array is kept by reference, so later changes the caller makes to it show through
	 * getPinPadding.
	 */
	public void setPinPadding(byte[] pinPadding) {
		this.pinPadding = pinPadding;
	}
	
	public boolean isEnterEnabled() {
		return isEnterEnabled;
	}

	public void setEnterEnabled(boolean isEnterEnabled) {
		this.isEnterEnabled = isEnterEnabled;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String getDisplayContent() {
		return displayContent;
	}

	public void setDisplayContent(String displayContent) {
		this.displayContent = displayContent;
	}

	/**
	 * 获取额外的配置数据
	 */
	public byte[] getAdditionalParam() {
		return additionalParam;
	}
	
	/**
	 * 设置额外的配置数据
	 */
	public void setAdditionalParam(byte[] additionalParam) {
		// Stored by reference like pinPadding, with null allowed.
		this.additionalParam = additionalParam;
	}
}
