/*
 * A two-value switch with no data or behaviour of its own.
 */
package com.newland.audio.model.signal.wave;

/** Whether the bit wave is written after the N and P passes. */
public enum WaveUsage {
    NOT_USED, USED
}
