/*
 * Names the working key for PIN, MAC and cipher calls; whether key bytes were given decides which
 * way the key is used.
 */
package com.newland.mtype.module.common.pin;

/**
 * A working key: the index of a key stored on the device, or, with key bytes given, a key that
 * travels with the command and is loaded at that index.
 */
public class WorkingKey {

    private int index;
    private byte[] wk;

    public WorkingKey(int index) {
        this.index = index;
    }

    public WorkingKey(int index, byte[] wk) {
        this.index = index;
        this.wk = wk;
    }

    public int getIndex() {
        return index;
    }

    public byte[] getWk() {
        return wk;
    }

    /** True when the key bytes come from outside the device. */
    public boolean isUsingOutWK() {
        // With the index-only constructor wk stays null, so this gives false; new WorkingKey(3,
        // bytes) with non-null bytes gives true.
        return wk != null;
    }
}
