package com.newland.me.emv;

import com.newland.mtype.module.common.emv.AbstractEmvPackage;
import com.newland.mtype.module.common.emv.EmvTagDefined;

/**
 * Request sent for a contactless transaction; each annotated field is carried under the tag named
 * on it.
 */
public class QpbocPackage extends AbstractEmvPackage {
    @EmvTagDefined(tag = 0x9F02)
    private String amountAuthorized;
    /**
     * Held as an int; the transaction type value is passed through unchanged.
     */
    @EmvTagDefined(tag = 0x9C)
    private int	   transactionType;
    @EmvTagDefined(tag = 0xDF7C)
    private int	   processFlag;
    /**
     * Carries the packed list of tags the result should report.
     */
    @EmvTagDefined(tag = 0xDF35) // 设置dol
    private byte[] extraData;

    /**
     * The only field with no tag annotation.
     */
    private byte[] rawData;

    public String getAmountAuthorized() {
        return amountAuthorized;
    }

    public void setAmountAuthorized(String amountAuthorized) {
        this.amountAuthorized = amountAuthorized;
    }

    public int getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(int transactionType) {
        this.transactionType = transactionType;
    }

    public byte[] getExtraData() {
        return extraData;
    }

    public void setExtraData(byte[] extraData) {
        this.extraData = extraData;
    }

    public int getProcessFlag() {
        return processFlag;
    }

    public void setProcessFlag(int processFlag) {
        this.processFlag = processFlag;
    }

    public byte[] getRawData() {
        return rawData;
    }

    public void setRawData(byte[] rawData) {
        // Stores the caller's array as given, without a copy.
        this.rawData = rawData;
    }
}
