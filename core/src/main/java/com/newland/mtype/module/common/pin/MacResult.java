/*
 * Holds what calcMacWithKsn and calcMacByRandom return. The arrays are stored as given, not
 * copied, so later changes by the caller show through.
 */
package com.newland.mtype.module.common.pin;

/** A MAC with the KSN and extra data the device returned with it. */
public class MacResult {

    private byte[] mac;
    private byte[] ksn;
    private byte[] extraData;

    public MacResult(byte[] mac, byte[] ksn, byte[] extraData) {
        this.mac = mac;
        this.ksn = ksn;
        this.extraData = extraData;
    }

    public byte[] getMac() {
        return mac;
    }

    public byte[] getKsn() {
        return ksn;
    }

    public byte[] getExtraData() {
        return extraData;
    }
}
