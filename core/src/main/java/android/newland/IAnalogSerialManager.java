/*
 * Declares a binder interface, extending IInterface, for a serial port. Every method declares
 * RemoteException, so each caller must handle a failed cross-process call as well as the returned
 * int or value.
 */
package android.newland;

import android.os.IInterface;
import android.os.RemoteException;

public interface IAnalogSerialManager extends IInterface {

    public String getVersion() throws RemoteException;

    public boolean isValid() throws RemoteException;

    public int ioctl(int cmd, byte[] buf) throws RemoteException;

    public int setconfig(int baudRate, int checkFlag, byte[] byData)
            throws RemoteException;

    public int open(int portNum) throws RemoteException;

    public int getPortNum() throws RemoteException;

    public int read(byte[] buf, int offset, int len) throws RemoteException;

    public int write(byte[] buf, int offset, int len) throws RemoteException;

    public int close() throws RemoteException;

}
