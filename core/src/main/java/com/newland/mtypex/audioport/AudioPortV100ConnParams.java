/*
 * Connection parameters for the audio jack that carry only a state listener; the connector reads
 * the listener directly, so there are no string parameters.
 */
package com.newland.mtypex.audioport;

import com.cswiper.driver.CSwiperController.CSwiperStateChangedListener;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.conn.DeviceConnType;

import java.util.Collections;
import java.util.Set;

/**
 * Parameters of a link over the audio jack; the listener hears the reader's plug and link states.
 */
public class AudioPortV100ConnParams implements DeviceConnParams {
	private final CSwiperStateChangedListener listener;

	public AudioPortV100ConnParams(CSwiperStateChangedListener listener) {
		this.listener = listener;
	}

	public CSwiperStateChangedListener getListener() {
		return listener;
	}

	@Override
	public DeviceConnType getConnectType() {
		return DeviceConnType.AUDIOPORT;
	}

	@Override
	public Set<String> getParamKeys() {
		return Collections.emptySet();
	}

	@Override
	public String getParam(String key) {
		// Every key gives null, since there are no keys.
		return null;
	}
}
