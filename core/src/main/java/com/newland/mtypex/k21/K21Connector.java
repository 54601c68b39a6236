/*
 * Opens K21 connections for the self-defined connection type only. connect checks the type;
 * openConnection then fetches the k21_service system service, checks that it is valid, connects
 * it, applies the baud rate and config, and wraps it in a K21Communicator that shares this
 * connector's transport. A failure at the validity step or the connect step throws
 * DeviceOutofLineException.
 */
package com.newland.mtypex.k21;

import android.content.Context;
import android.newland.NlManager;

import com.newland.mtype.DeviceOutofLineException;
import com.newland.mtype.NotSupportedConnTypeException;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.conn.DeviceConnType;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtypex.connector.DeviceConnection;
import com.newland.mtypex.connector.DeviceConnector;
import com.newland.mtypex.transport.DeviceTransport;

import java.io.IOException;

/**
 * K21的连接器实现
 *
 */
public class K21Connector implements DeviceConnector {
    private DeviceLogger log = DeviceLoggerFactory.getLogger(K21Connector.class);

	/**
	 * Key names that K21ConnParams writes; openConnection reads the baud rate, config and
	 * connect-pattern entries.
	 */
	public static final String PORT_KEY = "PARAM_K21_PORT";
	public static final String BAUDRATE_KEY = "PARAM_K21_BAUDRATE";
	public static final String CONFIG_KEY = "PARAM_K21_CONFIG";
	public static final String CONNECT_PATTERN_KEY = "PARAM_K21_CONNECT_PATTERN";

	private DeviceTransport transport;

	public K21Connector(DeviceTransport transport) {
		this.transport = transport;
	}

	@Override
	public DeviceConnType[] getSupportedConnTypes() {
		return new DeviceConnType[] { DeviceConnType.SELFDEFINED };
	}

	@Override
	public DeviceConnection connect(Context context, DeviceConnParams connParams) throws Exception {
		// Only SELFDEFINED is accepted, matching getSupportedConnTypes; any other type throws
		// NotSupportedConnTypeException.
		switch (connParams.getConnectType()) {
		case SELFDEFINED:
			return this.openConnection(context, connParams);
		default:
			throw new NotSupportedConnTypeException(
					connParams.getConnectType(), "not support : "
							+ connParams.getConnectType());
		}
	}

	/**
	 * 打开连接通道
	 */
	private DeviceConnection openConnection(Context context, DeviceConnParams connParams) throws ClassNotFoundException,
			IllegalArgumentException, InstantiationException, IOException {
		// A missing or non-numeric baud value makes parseInt throw NumberFormatException before
		// the service is fetched.
		int baudrate = Integer.parseInt(connParams
				.getParam(K21Connector.BAUDRATE_KEY));
		String config = connParams.getParam(K21Connector.CONFIG_KEY);

		NlManager manager = (NlManager) context.getSystemService("k21_service");
        log.debug("{isValid}" + manager.isValid());
        if (!manager.isValid()) {
            log.error("Failed to open device!");
            throw new DeviceOutofLineException("k21 can not connected");
        }

		// A missing value parses as false.
		Boolean strictMode = Boolean.parseBoolean(connParams.getParam(K21Connector.CONNECT_PATTERN_KEY));

		if(!manager.connect(strictMode)){
		    log.error("Failed to connect!");
            throw new DeviceOutofLineException("Failed to connect!");
        }
		// Config is applied only after connect succeeds; the string is sent as default-charset
		// bytes, and the K21ConnParams defaults give 115200 baud.
		manager.setconfig(baudrate, 0, config.getBytes());

		// The communicator drains pending input and calls start() in its own constructor.
		return new K21Communicator(transport, manager);
	}

}
