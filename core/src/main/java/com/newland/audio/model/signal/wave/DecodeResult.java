/*
 * Mutable holder for a decode outcome: it starts with just a code, and setResult later replaces
 * code and data together. Data stays null until then.
 */
package com.newland.audio.model.signal.wave;

/** Outcome of decoding recorded tones: code 0 with the data bytes, -1 when nothing was found, others for a broken frame. */
public final class DecodeResult {
    private int code;
    private byte[] data;

    public DecodeResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public byte[] getData() {
        return data;
    }

    public void setResult(int code, byte[] data) {
        this.code = code;
        this.data = data;
    }
}
