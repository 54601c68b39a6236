/*
 * Declares the two profiles AudioConfig.level chooses between.
 */
package com.newland.audio.codec;

/** Output profile of the reader on the audio jack; M10 readers need a larger track buffer. */
public enum AudioLevel {
    NORMAL, M10
}
