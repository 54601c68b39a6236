/*
 * Opens a Bluetooth serial link. It reads the address and the insecure flag from the parameters,
 * then checks that the adapter is on and the address is valid. It opens an RFCOMM socket to the
 * serial port service and wraps it as a connection. A failed connect is reported as the device
 * being out of line.
 */
package com.newland.mtypex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.newland.mtype.DeviceOutofLineException;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.conn.DeviceConnType;
import com.newland.mtypex.connector.DeviceConnection;
import com.newland.mtypex.connector.DeviceConnector;
import com.newland.mtypex.transport.DeviceTransport;

import java.io.IOException;
import java.util.UUID;

/**
 * Opens RFCOMM links to the serial port service of a Bluetooth device.
 */
public class BlueToothConnector implements DeviceConnector {
	/**
	 * The standard Serial Port Profile service UUID.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final DeviceTransport transport;

	public BlueToothConnector(DeviceTransport transport) {
		this.transport = transport;
	}

	@Override
	public DeviceConnType[] getSupportedConnTypes() {
		return new DeviceConnType[] { DeviceConnType.BLUETOOTH };
	}

	@Override
	public DeviceConnection connect(Context context, DeviceConnParams connParams) throws Exception {
		String address = connParams.getParam(BlueToothV100ConnParams.ADDRESS_KEY);
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		// A missing manager, a missing adapter and an adapter that is off are all treated as an
		// unreachable device.
		if (adapter == null || !adapter.isEnabled()) {
			throw new DeviceOutofLineException("bluetooth is off");
		}
		// A malformed address, null included, is a caller error rather than a link failure.
		if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			throw new IllegalArgumentException("bad bluetooth address: " + address);
		}
		BluetoothDevice device = adapter.getRemoteDevice(address);
		// A missing or non-true flag gives the secure socket; only "true", in any case, picks the
		// insecure one.
		BluetoothSocket socket = Boolean.parseBoolean(connParams.getParam(BlueToothV100ConnParams.INSECURE_KEY))
				? device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
				: device.createRfcommSocketToServiceRecord(SPP_UUID);
		try {
			socket.connect();
			return new BlueToothConnection(transport, socket);
		} catch (IOException e) {
			// The socket is closed on any IO failure, including one while wrapping it, before the
			// error is rethrown.
			socket.close();
			throw new DeviceOutofLineException("failed to connect " + address + ": " + e.getMessage());
		}
	}
}
