/*
 * Holds one global audio setting; the class cannot be instantiated.
 */
package com.newland.audio.codec;

public final class AudioConfig {
    /** Profile read when an AudioSender is built. */
    public static AudioLevel level = AudioLevel.NORMAL;

    private AudioConfig() {
    }
}
