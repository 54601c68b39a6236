/*
 * Exposes the magnetic stripe reader as a standard module. Each read method wraps its arguments in
 * a command, runs it through the inherited execute and returns the command's result unchanged. The
 * module reports itself as the standard COMMON_SWIPER type and has no extension name. No state is
 * kept between calls; the owning device is only handed to the superclass.
 */
package com.newland.me.module.swiper;

import com.newland.me.command.swiper.ReadEncryptResultCommand;
import com.newland.me.command.swiper.ReadTrackCommand;
import com.newland.me.command.swiper.ReadTrackWithFactorCommand;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.swiper.ReadSwiperResult;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.module.common.swiper.TrackSecurityPaddingType;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.BaseDevice;

/**
 * The magnetic stripe reader of ME-series and K21 devices.
 */
public class SwiperModule extends AbstractDeviceModule implements Swiper {

	public SwiperModule(BaseDevice owner) {
		super(owner);
	}

	@Override
	public boolean isStandardModule() {
		return true;
	}

	@Override
	public ModuleType getStandardModuleType() {
		return ModuleType.COMMON_SWIPER;
	}

	@Override
	public String getExModuleType() {
		return null;
	}

	@Override
	public ReadSwiperResult readTrack(SwiperReadModel[] models, byte[] acctMask) {
		return execute(new ReadTrackCommand(models, acctMask)).getResult();
	}

	@Override
	public ReadSwiperResult readTrackWithFactor(SwiperReadModel[] models, byte[] acctMask) {
		return execute(new ReadTrackWithFactorCommand(models, acctMask)).getResult();
	}

	@Override
	public SwipResult readEncryptResult(SwiperReadModel[] models, WorkingKey trackKey, String encryptAlgorithm,
			byte[] random, TrackSecurityPaddingType paddingType) {
		// Only the key's index goes into the command, not the key itself, so trackKey must not be
		// null: a null key throws NullPointerException before any command is built.
		return execute(new ReadEncryptResultCommand(models, trackKey.getIndex(), encryptAlgorithm, random,
				paddingType)).getResult();
	}
}
