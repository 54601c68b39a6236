/*
 * Mutable EMV package that the caller fills from the issuer's online response and passes to
 * EmvTransController.secondIssuance. Each field is bound to its EMV tag, and any field left unset
 * stays null.
 */
package com.newland.mtype.module.common.emv;

/**
 * The issuer's online answer, handed to the card in the second issuance.
 */
public class SecondIssuanceRequest extends AbstractEmvPackage {
	@EmvTagDefined(tag = 0x8A)
	private String authorisationResponseCode;
	@EmvTagDefined(tag = 0x91)
	private byte[] issuerAuthenticationData;
	@EmvTagDefined(tag = 0x71)
	private byte[] issuerScriptTemplate1;
	@EmvTagDefined(tag = 0x72)
	private byte[] issuerScriptTemplate2;

	public String getAuthorisationResponseCode() {
		return authorisationResponseCode;
	}

	/**
	 * The authorisation response code is held as a String, unlike the other three fields, which
	 * are raw byte arrays.
	 */
	public void setAuthorisationResponseCode(String authorisationResponseCode) {
		this.authorisationResponseCode = authorisationResponseCode;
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

	/**
	 * The two script templates are kept apart because EMV runs template 71 scripts before the
	 * final GENERATE AC and template 72 scripts after it.
	 */
	public void setIssuerScriptTemplate1(byte[] issuerScriptTemplate1) {
		this.issuerScriptTemplate1 = issuerScriptTemplate1;
	}

	public byte[] getIssuerScriptTemplate2() {
		return issuerScriptTemplate2;
	}

	public void setIssuerScriptTemplate2(byte[] issuerScriptTemplate2) {
		this.issuerScriptTemplate2 = issuerScriptTemplate2;
	}
}
