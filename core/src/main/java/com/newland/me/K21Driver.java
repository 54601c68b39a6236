/*
 * Supplies K21 devices and their communication policy. Every driver instance shares one connector
 * list, built once when the class loads. createDevice wraps each channel in a new K21Device. The
 * policy turns on reset and link checking: reset sends a ResetCommand, and the link check turns a
 * LinkCheckCommand reply into a status or -1.
 */
package com.newland.me;

import com.newland.me.cmd.ResetCommand;
import com.newland.me.cmd.link.LinkCheckCommand;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtypex.BaseDevice;
import com.newland.mtypex.BaseDeviceDriver;
import com.newland.mtypex.comm.CommChannel;
import com.newland.mtypex.comm.CommController;
import com.newland.mtypex.comm.CommPolicy;
import com.newland.mtypex.connector.DeviceConnector;
import com.newland.mtypex.k21.K21Connector;

import java.util.ArrayList;
import java.util.List;

public class K21Driver extends BaseDeviceDriver {

    /**
     * Static, so every driver instance shares this list, and getConnectors hands out this same
     * mutable list.
     */
    private static final List<DeviceConnector> connectors = new ArrayList<DeviceConnector>();

    static {
        // Filled once at class initialization with a single K21Connector on the default transport.
        connectors.add(new K21Connector(getDefaultTransport()));
    }

    public K21Driver() {

    }

    @Override
    public List<DeviceConnector> getConnectors() {
        return connectors;
    }

    @Override
    public BaseDevice createDevice(CommChannel aComm) {
        return new K21Device(aComm);
    }

    @Override
    protected CommPolicy createCommPolicy(DeviceConnParams aConnParams) {
        // The connection parameters are ignored, and each call returns a new policy object.
        return new DeviceCommPolicy();
    }

    /**
     * 设备通讯策略
     * 
     */
    static class DeviceCommPolicy implements CommPolicy {

        @Override
        public boolean isResetEnabled() {
            return true;
        }

        @Override
        public boolean isCheckEnabled() {
            return true;
        }

        @Override
        public int getMaxRetries() {
            return 2;
        }

        @Override
        public long getPollInterval() {
            // Evaluates to 30; the idle timeout below evaluates to 3000.
            return 30 * 1;
        }

        @Override
        public long getIdleTimeout() {
            return 1000 * 3;
        }

        @Override
        public void reset(CommController commImpl) throws Exception {
            // A null controller makes reset a no-op rather than an error.
            if (commImpl != null) {
                ResetCommand reset = new ResetCommand();
                // Waits up to getResetTimeout, 3000, ten times the 300 allowed for a link check.
                commImpl.execute(reset, getResetTimeout());
            }
        }

        @Override
        public int checkConnection(CommController commImpl) throws Exception {
            if (commImpl != null) {
                // A status comes back only for a non-null, successful reply; a null controller, a
                // null reply or an unsuccessful reply all map to -1.
                LinkCheckCommand.Response out = commImpl.execute(new LinkCheckCommand(),getCheckTimeout());

                if (out != null) {
                    if (out.isSuccess()) {
                        return out.getStatus();
                    } else {
                        return -1;
                    }
                }
                return -1;
            }
            return -1;
        }

        @Override
        public long getCheckTimeout() {
            return 300l;
        }

        @Override
        public long getResetTimeout() {
            return 3000l;
        }

    }

}
