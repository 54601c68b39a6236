/*
 * Immutable answer of Swiper.readTrack and readTrackWithFactor, filled once by the constructor.
 * Card data is split between plain fields (the masked PAN, track lengths, service code and expiry
 * date) and the encrypted arrays. Track 2 and track 3 share one array, while track 1 has its own.
 * The arrays are kept as given, not copied.
 */
package com.newland.mtype.module.common.swiper;

/**
 * The answer of a track read: masked PAN, track lengths, service code, expiry date, KSN, the
 * random factor and the encrypted track data.
 */
public class ReadSwiperResult {
	private final SwipRespCode resultCode;
	private final String pan;
	private final int firstTrackLen;
	private final int secondTrackLen;
	private final int thirdTrackLen;
	private final String serviceCode;
	private final String expiryDate;
	private final byte[] ksn;
	private final byte[] random;
	private final byte[] firstTrackData;
	private final byte[] secondThirdTrackData;

	public ReadSwiperResult(SwipRespCode resultCode, String pan, int firstTrackLen, int secondTrackLen,
			int thirdTrackLen, String serviceCode, String expiryDate, byte[] ksn, byte[] random,
			byte[] firstTrackData, byte[] secondThirdTrackData) {
		this.resultCode = resultCode;
		// Masked according to the acctMask of the read, with E in place of each masked digit.
		this.pan = pan;
		this.firstTrackLen = firstTrackLen;
		this.secondTrackLen = secondTrackLen;
		this.thirdTrackLen = thirdTrackLen;
		this.serviceCode = serviceCode;
		this.expiryDate = expiryDate;
		this.ksn = ksn;
		this.random = random;
		this.firstTrackData = firstTrackData;
		this.secondThirdTrackData = secondThirdTrackData;
	}

	public SwipRespCode getResultCode() {
		return resultCode;
	}

	public String getPan() {
		return pan;
	}

	/**
	 * Returns firstTrackLen, despite the spelling of its name.
	 */
	public int getFistTrackLen() {
		return firstTrackLen;
	}

	public int getSecondTrackLen() {
		return secondTrackLen;
	}

	public int getThirdTrackLen() {
		return thirdTrackLen;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	/** Expiry date as the card holds it (YYMM). */
	public String getExpiryDate() {
		return expiryDate;
	}

	/** The same expiry date, under the name the card data uses. */
	public String getValidateDate() {
		return expiryDate;
	}

	public byte[] getKsn() {
		return ksn;
	}

	public byte[] getRandom() {
		return random;
	}

	public byte[] getFirstTrackData() {
		return firstTrackData;
	}

	/** Encrypted track 2 and track 3 data, in one block. */
	public byte[] getSecondThirdTrackData() {
		return secondThirdTrackData;
	}
}
