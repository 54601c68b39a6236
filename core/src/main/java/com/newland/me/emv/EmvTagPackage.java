/*
 * Holds the values handed to the completion command by completeTransaction, each field annotated
 * with @EmvTagDefined and the EMV tag number it stands for. The class itself is only fields with
 * getters and setters; numeric fields default to 0 and arrays and strings to null until set.
 */
package com.newland.me.emv;

import com.newland.mtype.module.common.emv.AbstractEmvPackage;
import com.newland.mtype.module.common.emv.EmvTagDefined;

public class EmvTagPackage extends AbstractEmvPackage{
    /**
     * 9F02 and 9F03 are the EMV amount tags; the amounts are kept as strings, so their format is
     * left to the caller.
     */
    @EmvTagDefined(tag=0x9F02)
    private String amountAuthorised;
    @EmvTagDefined(tag=0x9F03)
    private String amountOther;
    /**
     * 9C is the EMV transaction type tag.
     */
    @EmvTagDefined(tag=0x9C)
    private int transactionType;
    @EmvTagDefined(tag=0xDF7C)
    private int transactionStatus;
    /**
     * DF70 to DF74 and DF35 lie in the EMV range left to proprietary use, so EMV itself gives them
     * no meaning.
     */
    @EmvTagDefined(tag=0xDF70)
    private int configFlagA;
    @EmvTagDefined(tag=0xDF71)
    private int configFlagB;
    @EmvTagDefined(tag=0xDF72)
    private int configFlagC;
    @EmvTagDefined(tag=0xDF73)
    private int configFlagD;
    @EmvTagDefined(tag=0xDF74)
    private byte[] issuerData;
    @EmvTagDefined(tag=0xDF35)
    private byte[] issuerScript;
    /**
     * 4F is the EMV application identifier tag.
     */
    @EmvTagDefined(tag=0x4F)
    private byte[] aid;

    public String getAmountAuthorised() {
        return amountAuthorised;
    }

    public void setAmountAuthorised(String amountAuthorised) {
        this.amountAuthorised = amountAuthorised;
    }

    public String getAmountOther() {
        return amountOther;
    }

    public void setAmountOther(String amountOther) {
        this.amountOther = amountOther;
    }

    public int getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(int transactionType) {
        this.transactionType = transactionType;
    }

    public int getConfigFlagA() {
        return configFlagA;
    }

    public void setConfigFlagA(int configFlagA) {
        this.configFlagA = configFlagA;
    }

    public int getConfigFlagB() {
        return configFlagB;
    }

    public void setConfigFlagB(int configFlagB) {
        this.configFlagB = configFlagB;
    }

    public int getConfigFlagC() {
        return configFlagC;
    }

    public void setConfigFlagC(int configFlagC) {
        this.configFlagC = configFlagC;
    }

    public int getConfigFlagD() {
        return configFlagD;
    }

    public void setConfigFlagD(int configFlagD) {
        this.configFlagD = configFlagD;
    }

    public byte[] getIssuerData() {
        return issuerData;
    }

    public void setIssuerData(byte[] issuerData) {
        this.issuerData = issuerData;
    }

    public byte[] getIssuerScript() {
        return issuerScript;
    }

    public void setIssuerScript(byte[] issuerScript) {
        this.issuerScript = issuerScript;
    }

    public int getTransactionStatus() {
        return transactionStatus;
    }

    public void setTransactionStatus(int transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    public byte[] getAid() {
        return aid;
    }

    public void setAid(byte[] aid) {
        this.aid = aid;
    }
}
