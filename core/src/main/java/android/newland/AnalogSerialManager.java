/*
 * Declares a serial-port manager whose constructor and every method throw
 * RuntimeException("Stub!") on entry, so code can compile against these signatures but cannot run
 * them. Nothing is stored or returned.
 */
package android.newland;

public class AnalogSerialManager {
    /**
     * The IAnalogSerialManager argument is never stored, and construction itself throws, so no
     * instance of this build can reach open, read, write or close.
     */
    public AnalogSerialManager(IAnalogSerialManager asm) {
        throw new RuntimeException("Stub!");
    }

    public int open() {
        throw new RuntimeException("Stub!");
    }

    public int open(String dep_str) {
        throw new RuntimeException("Stub!");
    }

    public String getPortName() {
        throw new RuntimeException("Stub!");
    }

    public boolean isValid() {
        throw new RuntimeException("Stub!");
    }

    public String getVersion() {
        throw new RuntimeException("Stub!");
    }

    public int setconfig(int baudRate, int checkFlag, byte[] byData) {
        throw new RuntimeException("Stub!");
    }

    public int ioctl(int cmd, byte[] buf) {
        throw new RuntimeException("Stub!");
    }

    public int read(byte[] buf, int offset, int len) {
        throw new RuntimeException("Stub!");
    }

    public int write(byte[] buf, int offset, int len) {
        throw new RuntimeException("Stub!");
    }

    public int close() {
        throw new RuntimeException("Stub!");
    }

}
