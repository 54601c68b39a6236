/*
 * Constants only, with no fields or behaviour; code elsewhere decides what each pass writes.
 */
package com.newland.audio.model.signal.wave;

/** Passes written through the P wave generator: none, normal, inverted, or both in either order. */
public enum WaveMode {
    NOT_USED, SEND_N_WAVE, SEND_P_WAVE, SEND_NP_WAVE, SEND_PN_WAVE
}
