/*
 * Read-only EMV package: with no setters and no constructor arguments, its private fields can only
 * be filled by reflection through their EmvTagDefined tags. The priority is an Integer rather than
 * an int, so it can stay null when unset.
 */
package com.newland.mtype.module.common.emv;

/**
 * One application the card offers for selection (an entry of EmvTransInfo's aidParams).
 */
public class AID extends AbstractEmvPackage {
	@EmvTagDefined(tag = 0x4F)
	private byte[] aid;
	@EmvTagDefined(tag = 0x50)
	private String applicationLabel;
	@EmvTagDefined(tag = 0x9F12)
	private String appPreferredName;
	@EmvTagDefined(tag = 0x87)
	private Integer applicationPriorityIndicator;

	public byte[] getAid() {
		return aid;
	}

	public String getApplicationLabel() {
		return applicationLabel;
	}

	public String getAppPreferredName() {
		return appPreferredName;
	}

	public Integer getApplicationPriorityIndicator() {
		return applicationPriorityIndicator;
	}
}
