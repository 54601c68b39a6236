/*
 * Holds the result of Swiper.readEncryptResult, built only through two public constructors that
 * both end in one private constructor. The failure form sets just the result type and leaves every
 * other field null. The success form always sets the type to SUCCESS and stores the rest as given,
 * not copied. Read getRsltType before the other getters: on a failure result they all return null.
 */
package com.newland.mtype.module.common.swiper;

/**
 * The result of an encrypted track read: the tracks read, their data and the card's account,
 * expiry date and service code.
 */
public class SwipResult {

	/** The card's account. */
	public static class Account {
		private final String acctNo;

		public Account(String acctNo) {
			this.acctNo = acctNo;
		}

		public String getAcctNo() {
			return acctNo;
		}
	}

	private final SwipResultType rsltType;
	private final SwiperReadModel[] readModels;
	private final byte[] firstTrackData;
	private final byte[] secondTrackData;
	private final byte[] thirdTrackData;
	private final byte[] extInfo;
	private final byte[] secondThirdTrackData;
	private final Account account;
	private final String validDate;
	private final String serviceCode;
	private final byte[] ksn;

	/** A failed read: only its type. */
	public SwipResult(SwipResultType rsltType) {
		// Ten nulls, so every field but the type stays empty. Passing SUCCESS here gives a success
		// result with no data.
		this(rsltType, null, null, null, null, null, null, null, null, null, null);
	}

	/** A successful read. */
	public SwipResult(SwiperReadModel[] readModels, byte[] firstTrackData, byte[] secondTrackData,
			byte[] thirdTrackData, byte[] extInfo, byte[] secondThirdTrackData, Account account, String validDate,
			String serviceCode, byte[] ksn) {
		// Fixes the type to SUCCESS, so this form can never produce a failed type.
		this(SwipResultType.SUCCESS, readModels, firstTrackData, secondTrackData, thirdTrackData, extInfo,
				secondThirdTrackData, account, validDate, serviceCode, ksn);
	}

	/**
	 * Private, so callers get only one of the two public shapes.
	 */
	private SwipResult(SwipResultType rsltType, SwiperReadModel[] readModels, byte[] firstTrackData,
			byte[] secondTrackData, byte[] thirdTrackData, byte[] extInfo, byte[] secondThirdTrackData,
			Account account, String validDate, String serviceCode, byte[] ksn) {
		this.rsltType = rsltType;
		this.readModels = readModels;
		this.firstTrackData = firstTrackData;
		this.secondTrackData = secondTrackData;
		this.thirdTrackData = thirdTrackData;
		this.extInfo = extInfo;
		this.secondThirdTrackData = secondThirdTrackData;
		this.account = account;
		this.validDate = validDate;
		this.serviceCode = serviceCode;
		this.ksn = ksn;
	}

	public SwipResultType getRsltType() {
		return rsltType;
	}

	public SwiperReadModel[] getReadModels() {
		return readModels;
	}

	public byte[] getFirstTrackData() {
		return firstTrackData;
	}

	public byte[] getSecondTrackData() {
		return secondTrackData;
	}

	public byte[] getThirdTrackData() {
		return thirdTrackData;
	}

	public byte[] getExtInfo() {
		return extInfo;
	}

	/** Track 2 and track 3 data when the device returns them as one block. */
	public byte[] getSecondThirdTrackData() {
		return secondThirdTrackData;
	}

	public Account getAccount() {
		return account;
	}

	public String getValidDate() {
		return validDate;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public byte[] getKsn() {
		return ksn;
	}
}
