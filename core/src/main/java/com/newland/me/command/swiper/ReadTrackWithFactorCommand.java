/*
 * Reuses ReadTrackCommand's request and answer handling unchanged and differs only in the command
 * code passed to the protected constructor.
 */
package com.newland.me.command.swiper;

import com.newland.mtype.module.common.swiper.SwiperReadModel;

/**
 * Read track with a random factor (0x0D02): request and answer as {@link ReadTrackCommand}; the
 * device encrypts with a fresh random that answer tag 09 carries.
 */
public class ReadTrackWithFactorCommand extends ReadTrackCommand {
	public static final int CODE = 0x0D02;

	public ReadTrackWithFactorCommand(SwiperReadModel[] models, byte[] acctMask) {
		super(CODE, models, acctMask);
	}
}
