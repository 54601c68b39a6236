/*
 * Holds qPBOC transaction parameters, with each annotated field bound to an EMV tag number through
 * EmvTagDefined for the AbstractEmvPackage base to work with. The authorised amount, transaction
 * type, process flag and extra data have both getters and setters. The optional fields declared
 * after rawData can only be set here.
 */
package com.newland.me.emv;

import com.newland.mtype.module.common.emv.AbstractEmvPackage;
import com.newland.mtype.module.common.emv.EmvTagDefined;

public class QpbocPackage extends AbstractEmvPackage {
    @EmvTagDefined(tag = 0x9F02)
    private String amountAuthorized;
    /**
     * The int fields default to 0 rather than null, so they always carry a value, unlike the
     * Integer fields below.
     */
    @EmvTagDefined(tag = 0x9C)
    private int	   transactionType;
    @EmvTagDefined(tag = 0xDF7C)
    private int	   processFlag;
    @EmvTagDefined(tag = 0xDF35) // 设置dol
    private byte[] extraData;

    /**
     * Not annotated, so it is not bound to any tag.
     */
    private byte[] rawData;

    /**
     * Set by the QPBOCModule forms with a second amount, electronic cash and only-qPBOC flags and
     * by the module's settings; DF tags are private to the device.
     */
    @EmvTagDefined(tag = 0x9F03)
    private String amountOther;
    /**
     * Integer rather than int, so these flags stay null until a setter is called.
     */
    @EmvTagDefined(tag = 0xDF60)
    private Integer ecashFlag;
    @EmvTagDefined(tag = 0xDF61)
    private Integer onlyQpbocFlag;
    @EmvTagDefined(tag = 0xDF1C)
    private Integer multiAppSelectFlag;
    /**
     * The byte[] fields hold raw values for their tags; nothing here checks their length or
     * content.
     */
    @EmvTagDefined(tag = 0xDF74)
    private byte[] onlinePinData;
    @EmvTagDefined(tag = 0xDF62)
    private Integer encryptKeyIndex;
    @EmvTagDefined(tag = 0xDF63)
    private byte[] encryptTags;
    @EmvTagDefined(tag = 0xDF64)
    private byte[] customParams;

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
        this.rawData = rawData;
    }

    public void setAmountOther(String amountOther) {
        this.amountOther = amountOther;
    }

    public void setEcashFlag(Integer ecashFlag) {
        this.ecashFlag = ecashFlag;
    }

    public void setOnlyQpbocFlag(Integer onlyQpbocFlag) {
        this.onlyQpbocFlag = onlyQpbocFlag;
    }

    public void setMultiAppSelectFlag(Integer multiAppSelectFlag) {
        this.multiAppSelectFlag = multiAppSelectFlag;
    }

    public void setOnlinePinData(byte[] onlinePinData) {
        this.onlinePinData = onlinePinData;
    }

    public void setEncryptKeyIndex(Integer encryptKeyIndex) {
        this.encryptKeyIndex = encryptKeyIndex;
    }

    public void setEncryptTags(byte[] encryptTags) {
        this.encryptTags = encryptTags;
    }

    public void setCustomParams(byte[] customParams) {
        this.customParams = customParams;
    }
}
