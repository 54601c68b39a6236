/*
 * Turns audio into frame bytes in two static steps that keep no state between calls. detectRange
 * finds where a steady tone starts and which width band it uses. decodeBits turns demodulated bits
 * into bytes and checks the XOR byte, writing into a DecodeResult the caller owns.
 */
package com.newland.audio.codec;

import com.newland.audio.model.signal.wave.DecodeResult;
import com.newland.audio.util.ChecksumUtil;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Shared parts of the tone decoders, working on 16-bit signed mono samples. A half-wave counts
 * only when its peak passes highThreshold (positive) or lowThreshold (negative).
 */
abstract class BaseDecoder {
    static final int highThreshold = 1000;
    static final int lowThreshold = -1000;
    /** Half-wave width bands in samples, per channel: at 48 kHz about 4800, 2400, 1600 and 1200 Hz. */
    static final int[][] widthRanges = {{4, 6}, {9, 12}, {13, 16}, {17, 24}};
    /** Half-waves in one band that make a steady run. */
    private static final int MIN_RUN = 20;
    private static final int SHORT_FRAME = 1;
    private static final int BAD_CHECKSUM = 2;

    /** A steady run found by ToneDecoder, with the timing limits derived from it. */
    static final class PulseInfo {
        int channel;
        int start;
        int width;
        int halfWidth;
        int minWidth;
        int maxWidth;
        int minHalfWidth;
        int maxHalfWidth;
    }

    /** First sample and channel of a steady run; start is -1 when there is none. */
    static final class PulseRange {
        final int start;
        final int channel;

        PulseRange(int start, int channel) {
            this.start = start;
            this.channel = channel;
        }
    }

    /** Finds the first MIN_RUN consecutive half-waves whose widths lie in one channel's band. */
    static PulseRange detectRange(short[] buffer, int start, int stop) {
        // State of the half-wave being built: its sign, width in samples, extreme value and first
        // sample.
        int sign = 0;
        int width = 0;
        int peak = 0;
        int halfStart = start;
        int channel = -1;
        int run = 0;
        int runStart = -1;
        for (int i = start; i < stop; i++) {
            int s = Integer.signum(buffer[i]);
            // A zero sample never extends a half-wave. It closes the current one and opens a
            // sign-0 stretch that is never classified.
            if (s != 0 && s == sign) {
                width++;
                peak = s > 0 ? Math.max(peak, buffer[i]) : Math.min(peak, buffer[i]);
                continue;
            }
            if (sign != 0) {
                boolean passes = sign > 0 ? peak > highThreshold : peak < lowThreshold;
                int c = passes ? bandOf(width) : -1;
                // The run grows only within one band. A half-wave in another band restarts it at
                // 1, and one below threshold or outside every band resets it to 0. Example: twenty
                // width-10 half-waves in a row return channel 1 at the twentieth, starting at the
                // first.
                if (c >= 0 && c == channel) {
                    if (++run >= MIN_RUN) {
                        return new PulseRange(runStart, c);
                    }
                } else {
                    channel = c;
                    run = c >= 0 ? 1 : 0;
                    runStart = halfStart;
                }
            }
            sign = s;
            width = 1;
            peak = buffer[i];
            halfStart = i;
        }
        // The half-wave still open at stop is never classified, so a run's last half-wave must
        // close inside the range.
        return new PulseRange(-1, -1);
    }

    private static int bandOf(int width) {
        for (int c = 0; c < widthRanges.length; c++) {
            // The bands leave gaps, so widths 7, 8 or above 24 match none.
            if (width >= widthRanges[c][0] && width <= widthRanges[c][1]) {
                return c;
            }
        }
        return -1;
    }

    /**
     * Reads the frame of BitWaveGenerator from count bits: while a 1 marker bit comes, the next
     * eight bits (MSB first) are a byte; the last byte must be the XOR of the others. Sets code 0
     * and the data, SHORT_FRAME when fewer than two bytes came, or BAD_CHECKSUM.
     */
    static void decodeBits(DecodeResult result, byte[] bits, int count, int channel) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int i = 0;
        // Stops at the first 0 marker or when fewer than nine bits remain. Example: 1 01000001 1
        // 01000001 0 gives bytes 0x41, 0x41; the data is 0x41, its XOR check matches, and the code
        // is 0.
        while (i + 9 <= count && bits[i] == 1) {
            int b = 0;
            for (int k = 1; k <= 8; k++) {
                b = (b << 1) | bits[i + k];
            }
            frame.write(b);
            i += 9;
        }
        byte[] bytes = frame.toByteArray();
        if (bytes.length < 2) {
            result.setResult(SHORT_FRAME, null);
            return;
        }
        byte[] data = Arrays.copyOf(bytes, bytes.length - 1);
        if (ChecksumUtil.checksum(data, 0, data.length) != bytes[bytes.length - 1]) {
            // The data is still passed with a bad checksum, so callers must check the code.
            result.setResult(BAD_CHECKSUM, data);
            return;
        }
        result.setResult(0, data);
    }
}
