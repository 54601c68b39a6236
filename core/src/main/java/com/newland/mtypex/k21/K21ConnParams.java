/*
 * Fixed serial settings for the K21 link, published as string entries in a map under
 * K21Connector's key names, which K21Connector.openConnection reads back.
 */
package com.newland.mtypex.k21;

import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.conn.DeviceConnType;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * K21连接参数封装类
 */
public class K21ConnParams implements DeviceConnParams {
	/**
	 * Filled once in the constructor; getParamKeys returns its live key-set view.
	 */
	Map<String, String> params = new HashMap<String, String>();
	private int port = 30;
	private int baudRate = 115200;
	private int dataBits = 8;
	private boolean xonXoff = false;
	private Parity parity = Parity.None;
	private StopBits stopBits = StopBits.One;
	private boolean rtsCts = false;
    private boolean strictMode = false;

	public K21ConnParams() {
		this(false);
	}

	public K21ConnParams(boolean strictMode) {
		params.put(K21Connector.PORT_KEY, Integer.toString(port));
		params.put(K21Connector.BAUDRATE_KEY, Integer.toString(baudRate));
		// Packs data bits, parity, stop bits and the two flow-control flags into one string, with
		// the flags written as Y or N; the defaults give a string that starts with 8 and ends with
		// NN.
		String config = MessageFormat.format("{0}{1}{2}{3}{4}", dataBits,
				parity, stopBits, rtsCts ? "Y" : "N", xonXoff ? "Y" : "N");
		params.put(K21Connector.CONFIG_KEY, config);
		// Stores the constructor argument as "true" or "false"; K21Connector parses it back to
		// choose the connect mode.
		params.put(K21Connector.CONNECT_PATTERN_KEY, Boolean.toString(strictMode));
	}

	@Override
	public DeviceConnType getConnectType() {
		return DeviceConnType.SELFDEFINED;
	}

	@Override
	public Set<String> getParamKeys() {
		return this.params.keySet();
	}

	@Override
	public String getParam(String key) {
		return params.get(key);
	}

}
