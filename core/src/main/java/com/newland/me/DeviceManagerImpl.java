/*
 * Process-wide singleton that keeps the settings given to init, opens the device through the
 * chosen driver on connect, and tracks the connection state. Calls must go init, then connect:
 * connect before init throws, and init or destroy first closes any open device. The state and
 * device fields are volatile so getDevice and getDeviceConnState can read them without the lock,
 * while the methods that change state synchronize on the instance. A close event from the driver
 * moves the state to disconnected unless disconnect itself started the close.
 */
package com.newland.me;

import android.content.Context;
import android.os.Handler;

import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceDriver;
import com.newland.mtype.DeviceKeyboardAwareEvent;
import com.newland.mtype.DeviceType;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.BaseDevice;
import com.newland.mtypex.comm.CommChannel;

/**
 * The SDK's connection manager, one per process: "K21" picks the K21 driver, any DeviceType name
 * the ME-series driver for that model.
 */
public class DeviceManagerImpl implements DeviceManager {
	private static final DeviceManagerImpl INSTANCE = new DeviceManagerImpl();

	private Context context;
	private DeviceDriver driver;
	private DeviceConnParams connParams;
	private DeviceEventListener<ConnectionCloseEvent> closeListener;
	private DeviceEventListener<DeviceKeyboardAwareEvent> keyboardAwareListener;
	private volatile Device device;
	private volatile DeviceConnState state = DeviceConnState.NOT_INIT;

	private DeviceManagerImpl() {
	}

	public static DeviceManagerImpl getInstance() {
		return INSTANCE;
	}

	@Override
	public void init(Context context, String deviceType, DeviceConnParams connParams,
			DeviceEventListener<ConnectionCloseEvent> closeListener) {
		init(context, deviceType, connParams, closeListener, null);
	}

	@Override
	public synchronized void init(Context context, String deviceType, DeviceConnParams connParams,
			DeviceEventListener<ConnectionCloseEvent> closeListener,
			DeviceEventListener<DeviceKeyboardAwareEvent> keyboardAwareListener) {
		// Any name other than "K21" must match a DeviceType constant exactly. Otherwise valueOf
		// throws IllegalArgumentException, or NullPointerException for null, before any old state
		// is destroyed.
		DeviceDriver driver = "K21".equals(deviceType) ? new K21Driver() : new MESeriesDriver(DeviceType.valueOf(deviceType));
		init(context, driver, connParams, closeListener);
		// Set after the four-argument init, because that call runs destroy, which clears this
		// listener.
		this.keyboardAwareListener = keyboardAwareListener;
	}

	@Override
	public synchronized void init(Context context, DeviceDriver driver, DeviceConnParams connParams,
			DeviceEventListener<ConnectionCloseEvent> closeListener) {
		// Disconnects the old device and resets every field before the new settings are stored.
		destroy();
		this.context = context;
		this.driver = driver;
		this.connParams = connParams;
		this.closeListener = closeListener;
	}

	@Override
	public synchronized void connect() throws Exception {
		if (driver == null) {
			throw new IllegalStateException("not initialized");
		}
		// A second connect while connected returns without reconnecting.
		if (state == DeviceConnState.CONNECTED) {
			return;
		}
		state = DeviceConnState.CONNECTING;
		try {
			device = driver.connect(context, connParams, new DeviceEventListener<ConnectionCloseEvent>() {
				@Override
				public void onEvent(ConnectionCloseEvent event, Handler handler) {
					// When disconnect started the close, it sets the final state itself, so the
					// event must not override it.
					if (state != DeviceConnState.DISCONNECTING) {
						state = DeviceConnState.DISCONNCECTED;
						device = null;
					}
					// The closeListener field is read when the event fires, not when connect ran,
					// so a later init or destroy changes which listener is passed to deliver.
					AbstractDeviceModule.deliver(closeListener, event);
				}

				@Override
				public Handler getUIHandler() {
					return null;
				}
			});
		} catch (Exception e) {
			// A failed connect leaves the state at disconnected and rethrows the original
			// exception.
			state = DeviceConnState.DISCONNCECTED;
			throw e;
		}
		// a key pressed while no command runs comes as event 01=key code
		if (keyboardAwareListener != null && device instanceof BaseDevice) {
			((BaseDevice) device).addEventListener(new CommChannel.EventListener() {
				@Override
				public void onDeviceEvent(byte[] data) {
					TLVPackage tlv = ISOUtils.newTlvPackage();
					tlv.unpack(data);
					byte[] key = tlv.getValue(0x01);
					if (key != null) {
						// Only the first byte of tag 01 is used as the key code, read as 0..255.
						AbstractDeviceModule.deliver(keyboardAwareListener, new DeviceKeyboardAwareEvent(key[0] & 0xFF));
					}
				}
			});
		}
		// Set only after the key listener is attached, so CONNECTED means the device is fully set
		// up.
		state = DeviceConnState.CONNECTED;
	}

	@Override
	public Device getDevice() {
		return device;
	}

	@Override
	public synchronized void disconnect() {
		// Reads the volatile field once, so the null check and destroy use the same device.
		Device d = device;
		if (d == null) {
			return;
		}
		// Marks the close as started here, so the close-event wrapper in connect leaves the state
		// alone.
		state = DeviceConnState.DISCONNECTING;
		try {
			d.destroy();
		} finally {
			// Runs even if destroy throws, so device and state are cleared while the exception
			// still propagates.
			device = null;
			state = DeviceConnState.DISCONNCECTED;
		}
	}

	@Override
	public synchronized void destroy() {
		// Closes the device first, while its driver is still referenced.
		disconnect();
		driver = null;
		context = null;
		connParams = null;
		closeListener = null;
		keyboardAwareListener = null;
		state = DeviceConnState.NOT_INIT;
	}

	@Override
	public int getDriverMajorVersion() {
		return initializedDriver().getDriverMajorVersion();
	}

	@Override
	public int getDriverMinorVersion() {
		return initializedDriver().getDriverMinorVersion();
	}

	private DeviceDriver initializedDriver() {
		// Copies the field once, because the version getters are not synchronized and a concurrent
		// destroy could null it between the check and the use.
		DeviceDriver d = driver;
		if (d == null) {
			throw new IllegalStateException("not initialized");
		}
		return d;
	}

	@Override
	public DeviceConnState getDeviceConnState() {
		return state;
	}
}
