/*
 * Base for the wave generators. Subclasses size their output with getEncodedLength and fill it
 * with encode, built from bit for bit order, framesOf for period length and writeLevel for the
 * samples. Sample rate, levels and bit order are fixed at construction and shared by every call.
 */
package com.newland.audio.codec;

/**
 * Writes bytes as 8-bit stereo PCM. A high frame puts the high sample left and the low sample
 * right, a low frame the reverse. encode with normal false swaps every frame (inverted wave).
 */
abstract class WaveEncoder {
    private final int sampleRate;
    private final byte high;
    private final byte low;
    private final boolean lsbFirst;

    WaveEncoder(int sampleRate, byte high, byte low, boolean lsbFirst) {
        this.sampleRate = sampleRate;
        this.high = high;
        this.low = low;
        this.lsbFirst = lsbFirst;
    }

    /** Bytes that encode writes for data. */
    abstract int getEncodedLength(byte[] data);

    /** Writes the wave of data into buf from index and returns the index after it. */
    abstract int encode(byte[] data, byte[] buf, int index, boolean normal);

    /** Bit k (0 = sent first) of b, in the configured bit order. */
    final int bit(byte b, int k) {
        // With msb first, k = 0 shifts by 7, so the first bit sent is the top bit; for example b =
        // 0x80 gives 1 for k = 0.
        return (b >> (lsbFirst ? k : 7 - k)) & 1;
    }

    /** Frames of one period of rate per second (a tone frequency or a bit rate). */
    final int framesOf(int rate) {
        // Rounds to the nearest whole frame; for example 44100 / 1200 = 36.75 gives 37. A rate of
        // 0 gives float infinity, which Math.round turns into Integer.MAX_VALUE.
        return Math.round((float) sampleRate / rate);
    }

    /** Writes frames frames at one level, stopping at the buffer end. */
    final int writeLevel(byte[] buf, int index, int frames, boolean up) {
        int i = index;
        // Each frame is two bytes, so the loop needs room for both. A buffer shorter than the wave
        // ends the write early, and the returned index shows how far it got.
        for (int f = 0; f < frames && i + 1 < buf.length; f++) {
            buf[i++] = up ? high : low;
            buf[i++] = up ? low : high;
        }
        return i;
    }
}
