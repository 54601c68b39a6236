/*
 * Builds a device from connection parameters in a fixed order. It finds the connector whose types
 * include the requested one and lets it open a link. The link is wrapped in a channel with a
 * policy made for these parameters and the close listener is hooked. The channel is then opened,
 * and only after that is the device created. Subclasses supply the connectors, the policy and the
 * device.
 */
package com.newland.mtypex;

import android.content.Context;

import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceDriver;
import com.newland.mtype.NotSupportedConnTypeException;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.conn.DeviceConnType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.comm.CommChannel;
import com.newland.mtypex.comm.CommPolicy;
import com.newland.mtypex.connector.DeviceConnection;
import com.newland.mtypex.connector.DeviceConnector;
import com.newland.mtypex.transport.DeviceTransport;

import java.util.List;

/**
 * Connects a device: picks the connector for the parameters' type, opens the link, runs it
 * through a channel with the driver's policy and builds the device on it.
 */
public abstract class BaseDeviceDriver implements DeviceDriver {

	/**
	 * Shared by all subclasses through getDefaultTransport.
	 */
	private static final DeviceTransport DEFAULT_TRANSPORT = new DeviceTransport();

	/** The frame format that every connector uses. */
	protected static DeviceTransport getDefaultTransport() {
		return DEFAULT_TRANSPORT;
	}

	@Override
	public int getDriverMajorVersion() {
		return 1;
	}

	@Override
	public int getDriverMinorVersion() {
		return 0;
	}

	public abstract List<DeviceConnector> getConnectors();

	public abstract BaseDevice createDevice(CommChannel channel);

	protected abstract CommPolicy createCommPolicy(DeviceConnParams connParams);

	@Override
	public Device connect(Context context, DeviceConnParams connParams,
			final DeviceEventListener<ConnectionCloseEvent> closeListener) throws Exception {
		DeviceConnector connector = findConnector(connParams.getConnectType());
		DeviceConnection connection = connector.connect(context, connParams);
		CommChannel channel = new CommChannel(connection, createCommPolicy(connParams));
		// Hooked before open, so a link lost during the reset or the first checks is still
		// reported.
		channel.setCloseListener(new CommChannel.CloseListener() {
			@Override
			public void onClosed() {
				AbstractDeviceModule.deliver(closeListener, new ConnectionCloseEvent());
			}
		});
		try {
			channel.open();
			return createDevice(channel);
		} catch (Exception e) {
			// A failed open or device creation closes the channel before the error goes up.
			channel.close();
			throw e;
		}
	}

	private DeviceConnector findConnector(DeviceConnType type) {
		// Connectors are searched in list order; the first one that supports the type wins.
		for (DeviceConnector connector : getConnectors()) {
			for (DeviceConnType t : connector.getSupportedConnTypes()) {
				if (t == type) {
					return connector;
				}
			}
		}
		// An unknown type fails before any link is opened.
		throw new NotSupportedConnTypeException(type, "no connector for " + type);
	}
}
