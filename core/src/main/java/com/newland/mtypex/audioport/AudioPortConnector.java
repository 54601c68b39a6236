/*
 * Connects over the audio jack. It checks the parameters' type and tells the listener it is
 * waiting. It then polls the plug state every 50 ms for up to three seconds, reports the plug and
 * builds the connection, which runs its own audio checks.
 */
package com.newland.mtypex.audioport;

import android.content.Context;
import android.media.AudioManager;

import com.cswiper.driver.CSwiperController.CSwiperStateChangedListener;
import com.newland.mtype.DeviceOutofLineException;
import com.newland.mtype.NotSupportedConnTypeException;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.conn.DeviceConnType;
import com.newland.mtypex.connector.DeviceConnection;
import com.newland.mtypex.connector.DeviceConnector;
import com.newland.mtypex.transport.DeviceTransport;

/**
 * Opens links over the audio jack: waits for a plug in the jack, then talks to the reader with
 * tones ({@link AudioPortConnection}).
 */
public class AudioPortConnector implements DeviceConnector {
	/** How long connect waits for a plug in the jack. */
	static final int PLUG_WAIT_SECONDS = 3;

	private final DeviceTransport transport;

	public AudioPortConnector(DeviceTransport transport) {
		this.transport = transport;
	}

	@Override
	public DeviceConnType[] getSupportedConnTypes() {
		return new DeviceConnType[] { DeviceConnType.AUDIOPORT };
	}

	@Override
	public DeviceConnection connect(Context context, DeviceConnParams connParams) throws Exception {
		// Only AudioPortV100ConnParams carries the state listener this link needs.
		if (!(connParams instanceof AudioPortV100ConnParams)) {
			throw new NotSupportedConnTypeException(connParams.getConnectType(), "not support : " + connParams);
		}
		CSwiperStateChangedListener listener = ((AudioPortV100ConnParams) connParams).getListener();
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		listener.onWaitingForDevice();
		long deadline = System.currentTimeMillis() + PLUG_WAIT_SECONDS * 1000L;
		while (!audioManager.isWiredHeadsetOn()) {
			if (System.currentTimeMillis() >= deadline) {
				// The timeout is reported to the listener in seconds before the connect fails.
				listener.onTimeout(PLUG_WAIT_SECONDS);
				throw new DeviceOutofLineException("no reader in the audio jack");
			}
			Thread.sleep(50);
		}
		listener.onDevicePlugged();
		// Opening audio can still fail after the plug is seen; the connection then reports to the
		// same listener.
		return new AudioPortConnection(transport, context, audioManager, listener);
	}
}
