package com.newland.me;

import android.content.Context;

import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceDriver;
import com.newland.mtype.DeviceKeyboardAwareEvent;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;

/**
 * Connection manager: the init overloads take the Android context, a device type or driver,
 * connection parameters and listeners; connect, which may throw Exception, opens the link and
 * getDevice returns the connected device. DeviceConnState runs from NOT_INIT to DISCONNCECTED,
 * spelled as it stands.
 */
public interface DeviceManager {
	
	/**
	 * 设备连接状态
	 * 
	 */
	public enum DeviceConnState {
		/** 未初始化 */
		NOT_INIT,
		/** 连接中 */
		CONNECTING,
		/** 已连接 */
		CONNECTED,
		/** 断开连接中 */
		DISCONNECTING,
		/** 已断开 */
		DISCONNCECTED,
	}
	
	/**
	 * 初始化连接动作
	 * @param context    Android 上下文
	 * @param deviceType 设备类型
	 * @param connParams 连接参数
	 * @param closeListener 连接关闭监听者
	 * */
	void init(Context context,String deviceType, DeviceConnParams connParams,DeviceEventListener<ConnectionCloseEvent> closeListener);
	/**
	 * 初始化连接动作
	 * @param context    Android 上下文
	 * @param driver     设备驱动
	 * @param connParams 连接参数
	 * @param closeListener 连接关闭监听者
	 * */
	public void init(Context context, DeviceDriver driver, DeviceConnParams connParams,DeviceEventListener<ConnectionCloseEvent> closeListener);

    /**
     * 初始化连接动作
     * 
     * @param deviceType
     * @param connParams
     * @param closeListener
     * @param keyboardAwareListener
     * @param context
     *
     */

    void init (Context context, String deviceType, DeviceConnParams connParams, DeviceEventListener<ConnectionCloseEvent> closeListener, DeviceEventListener<DeviceKeyboardAwareEvent> keyboardAwareListener);

	/**
	 * 打开连接
	 * 
	 * */
	public void connect() throws Exception;

	/**
	 * 获取已连接设备
	 * 
	 * @return Device
	 */
	public Device getDevice();
	
	/**
	 * 断开连接
	 */
	public void disconnect();

    /**
     * 销毁现有连接
     */
    public void destroy();

	/**
	 * 获取当前驱动版本信息
	 * @return 驱动主版本号
	 */
	public int getDriverMajorVersion();
	/**
	 * 获取当前驱动版本信息
	 * @return 驱动次版本号
	 */
	public int getDriverMinorVersion();
	
	/**
	 * 获取设备连接状态
	 * @return 状态值
	 */
	public DeviceConnState getDeviceConnState();
}
