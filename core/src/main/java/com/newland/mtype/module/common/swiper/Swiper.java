package com.newland.mtype.module.common.swiper;

import com.newland.mtype.Module;
import com.newland.mtype.module.common.pin.WorkingKey;

/**
 * The magnetic stripe reader: reads the tracks of a card already swiped.
 */
public interface Swiper extends Module {

	/**
	 * Reads the tracks; acctMask has one nibble per PAN digit, F marking a digit the device
	 * returns masked as E.
	 */
	ReadSwiperResult readTrack(SwiperReadModel[] models, byte[] acctMask);

	/** As readTrack, but the device encrypts with a fresh random factor that it returns. */
	ReadSwiperResult readTrackWithFactor(SwiperReadModel[] models, byte[] acctMask);

	/** Reads the tracks encrypted with the working key by the named algorithm. */
	SwipResult readEncryptResult(SwiperReadModel[] models, WorkingKey trackKey, String encryptAlgorithm,
			byte[] random, TrackSecurityPaddingType paddingType);
}
