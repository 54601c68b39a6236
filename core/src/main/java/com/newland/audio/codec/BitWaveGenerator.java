/*
 * Encodes bytes as a two-frequency tone that BaseDecoder.decodeBits reads back; getEncodedLength
 * must count exactly the periods encode writes.
 */
package com.newland.audio.codec;

import com.newland.audio.util.ChecksumUtil;

/**
 * One square period per bit, high half first: zeroFreq for a 0, oneFreq for a 1. The data bytes
 * and then a check byte (their XOR) each go as a 1 marker bit and eight bits; one 0 period ends
 * the frame. BaseDecoder.decodeBits reads this frame back.
 */
final class BitWaveGenerator extends WaveEncoder {
    private final int zeroFrames;
    private final int oneFrames;

    BitWaveGenerator(int sampleRate, int zeroFreq, int oneFreq, byte high, byte low, boolean lsbFirst) {
        super(sampleRate, high, low, lsbFirst);
        this.zeroFrames = framesOf(zeroFreq);
        this.oneFrames = framesOf(oneFreq);
    }

    @Override
    int getEncodedLength(byte[] data) {
        // Example: byte 0x00 plus its check 0x00 costs 2 × oneFrames and 16 × zeroFrames, plus the
        // closing zeroFrames, then the total is doubled.
        int frames = zeroFrames;
        for (byte b : withCheck(data)) {
            frames += oneFrames;
            for (int k = 0; k < 8; k++) {
                frames += bit(b, k) == 1 ? oneFrames : zeroFrames;
            }
        }
        return frames * 2;
    }

    @Override
    int encode(byte[] data, byte[] buf, int index, boolean normal) {
        int i = index;
        for (byte b : withCheck(data)) {
            i = period(buf, i, oneFrames, normal);
            for (int k = 0; k < 8; k++) {
                i = period(buf, i, bit(b, k) == 1 ? oneFrames : zeroFrames, normal);
            }
        }
        // Returns the index just past the closing 0 period.
        return period(buf, i, zeroFrames, normal);
    }

    private int period(byte[] buf, int index, int frames, boolean normal) {
        // An odd count puts the extra frame in the second, inverted half: 9 frames become 4 then
        // 5.
        int i = writeLevel(buf, index, frames / 2, normal);
        return writeLevel(buf, i, frames - frames / 2, !normal);
    }

    private static byte[] withCheck(byte[] data) {
        byte[] frame = new byte[data.length + 1];
        System.arraycopy(data, 0, frame, 0, data.length);
        // The check is computed over the data alone and appended, so the frame is one byte longer
        // than the data.
        frame[data.length] = ChecksumUtil.checksum(data, 0, data.length);
        return frame;
    }
}
