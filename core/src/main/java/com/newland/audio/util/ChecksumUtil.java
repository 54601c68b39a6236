/*
 * Static XOR checksum helper; the private constructor stops instances.
 */
package com.newland.audio.util;

public final class ChecksumUtil {
    private ChecksumUtil() {
    }

    /** XOR of len bytes from offset; over a device frame from LEN to ETX this is its LRC. */
    public static byte checksum(byte[] data, int offset, int len) {
        // Starts from 0, so len 0 gives 0, and the byte order does not change the result.
        byte x = 0;
        for (int i = offset; i < offset + len; i++) {
            x ^= data[i];
        }
        return x;
    }
}
