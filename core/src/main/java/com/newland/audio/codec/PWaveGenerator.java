/*
 * Turns bytes into a biphase square wave: each bit, in the order WaveEncoder.bit gives, becomes
 * two halves of opposite level written through writeLevel, so every bit has a level change at its
 * middle. Callers size the buffer with getEncodedLength before calling encode.
 */
package com.newland.audio.codec;

/** Biphase (Manchester) wave at baud bits per second: a 1 bit is a high half then a low half, a 0 bit the reverse. */
final class PWaveGenerator extends WaveEncoder {
    private final int bitFrames;

    PWaveGenerator(int sampleRate, int baud, byte high, byte low, boolean lsbFirst) {
        super(sampleRate, high, low, lsbFirst);
        this.bitFrames = framesOf(baud);
    }

    @Override
    int getEncodedLength(byte[] data) {
        // Each bit spans bitFrames frames of two bytes each. For example, 2 data bytes at 44100 Hz
        // and 1000 baud give framesOf = 44, so the result is 2*8*44*2 = 1408 bytes.
        return data.length * 8 * bitFrames * 2;
    }

    @Override
    int encode(byte[] data, byte[] buf, int index, boolean normal) {
        int i = index;
        for (byte b : data) {
            for (int k = 0; k < 8; k++) {
                // With normal false the comparison flips, so a 1 bit starts low instead of high.
                boolean first = (bit(b, k) == 1) == normal;
                i = writeLevel(buf, i, bitFrames / 2, first);
                // The second half takes the remainder, so an odd bitFrames such as 45 splits 22 +
                // 23. The bit then still spans exactly bitFrames frames, matching
                // getEncodedLength.
                i = writeLevel(buf, i, bitFrames - bitFrames / 2, !first);
            }
        }
        return i;
    }
}
