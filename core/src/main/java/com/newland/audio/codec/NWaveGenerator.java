/*
 * Writes each bit as one level run of bitFrames, with optional start and stop bits; encode returns
 * the index past the last run.
 */
package com.newland.audio.codec;

/**
 * NRZ wave at baud bits per second: a 1 bit holds the high level, a 0 bit the low level. When
 * framed, each byte goes as a start bit 0, its eight bits and a stop bit 1.
 */
final class NWaveGenerator extends WaveEncoder {
    private final int bitFrames;
    private final boolean framed;

    NWaveGenerator(int sampleRate, int baud, byte high, byte low, boolean lsbFirst, boolean framed) {
        super(sampleRate, high, low, lsbFirst);
        this.bitFrames = framesOf(baud);
        this.framed = framed;
    }

    @Override
    int getEncodedLength(byte[] data) {
        // Example: two framed bytes take 2 × 10 × bitFrames, doubled.
        return data.length * (framed ? 10 : 8) * bitFrames * 2;
    }

    @Override
    int encode(byte[] data, byte[] buf, int index, boolean normal) {
        int i = index;
        for (byte b : data) {
            if (framed) {
                // The start bit uses a 0 bit's level and the stop bit a 1 bit's; normal false
                // swaps every level.
                i = writeLevel(buf, i, bitFrames, !normal);
            }
            for (int k = 0; k < 8; k++) {
                i = writeLevel(buf, i, bitFrames, (bit(b, k) == 1) == normal);
            }
            if (framed) {
                i = writeLevel(buf, i, bitFrames, normal);
            }
        }
        return i;
    }
}
