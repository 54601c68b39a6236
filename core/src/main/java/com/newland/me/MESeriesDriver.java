/*
 * Driver for a family of card readers that share one connector list and one communication policy;
 * only the device class built over the channel depends on the model. connect delegates to the base
 * driver. For Bluetooth connections whose parameters carry a menu listener, it then adds a device
 * event listener that turns tag 02 into a menu event.
 */
package com.newland.me;

import android.content.Context;

import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceType;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.event.DeviceMenuEvent;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.BaseDevice;
import com.newland.mtypex.BaseDeviceDriver;
import com.newland.mtypex.audioport.AudioPortConnector;
import com.newland.mtypex.bluetooth.BlueToothConnector;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;
import com.newland.mtypex.comm.CommChannel;
import com.newland.mtypex.comm.CommPolicy;
import com.newland.mtypex.connector.DeviceConnector;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Driver of the ME-series readers: builds the device class of the model it is given
 * (MESeriesDevice when none).
 */
public class MESeriesDriver extends BaseDeviceDriver {

	/**
	 * Static and filled once at class load, so every driver instance returns the same list object
	 * from getConnectors.
	 */
	private static final List<DeviceConnector> connectors = new ArrayList<DeviceConnector>();

	static {
		// The list order is Bluetooth first, then the audio port.
		connectors.add(new BlueToothConnector(getDefaultTransport()));
		connectors.add(new AudioPortConnector(getDefaultTransport()));
	}

	private final DeviceType deviceType;

	/**
	 * With no model, createDevice always builds MESeriesDevice.
	 */
	public MESeriesDriver() {
		this(null);
	}

	public MESeriesDriver(DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	@Override
	public List<DeviceConnector> getConnectors() {
		return connectors;
	}

	@Override
	public BaseDevice createDevice(CommChannel channel) {
		if (deviceType == null) {
			return new MESeriesDevice(channel);
		}
		// Models not listed here fall back to MESeriesDevice.
		switch (deviceType) {
		case ME30:
		case ME30S:
		case ME30SU:
			return new ME30Device(channel);
		case ME31:
		case ME31_NEW:
		case ME33:
			return new ME3xDevice(channel);
		default:
			return new MESeriesDevice(channel);
		}
	}

	@Override
	protected CommPolicy createCommPolicy(DeviceConnParams connParams) {
		// Reuses the policy class nested in K21Driver, whatever the connection parameters.
		return new K21Driver.DeviceCommPolicy();
	}

	/** Also tells the Bluetooth parameters' menu listener of the menu items chosen on the device (event 02=menu key). */
	@Override
	public Device connect(Context context, DeviceConnParams connParams,
			DeviceEventListener<ConnectionCloseEvent> closeListener) throws Exception {
		// The cast gives access to addEventListener; createDevice builds a BaseDevice subclass in
		// every branch.
		BaseDevice device = (BaseDevice) super.connect(context, connParams, closeListener);
		if (connParams instanceof BlueToothV100ConnParams) {
			// Final so the anonymous listener below can capture it.
			final DeviceEventListener<DeviceMenuEvent> menuListener = ((BlueToothV100ConnParams) connParams).getMenuListener();
			if (menuListener != null) {
				device.addEventListener(new CommChannel.EventListener() {
					@Override
					public void onDeviceEvent(byte[] data) {
						TLVPackage tlv = ISOUtils.newTlvPackage();
						tlv.unpack(data);
						// Tag 02 holds the menu key text, decoded as UTF-8; events without it are
						// ignored.
						byte[] key = tlv.getValue(0x02);
						if (key != null) {
							AbstractDeviceModule.deliver(menuListener,
									new DeviceMenuEvent(new String(key, StandardCharsets.UTF_8)));
						}
					}
				});
			}
		}
		return device;
	}
}
