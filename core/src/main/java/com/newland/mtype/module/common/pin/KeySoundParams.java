/*
 * Holds the tone played on each key press during PIN entry; both values are set once by the
 * constructor.
 */
package com.newland.mtype.module.common.pin;

/** Key tone used during PIN entry. */
public class KeySoundParams {

    /**
     * For example, new KeySoundParams(2000, 50) gives a 50 ms tone at 2000 Hz per key.
     */
    private int frequency;
    private int duration;

    /**
     * @param frequency tone frequency in Hz
     * @param duration  tone length in ms
     */
    public KeySoundParams(int frequency, int duration) {
        this.frequency = frequency;
        this.duration = duration;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getDuration() {
        return duration;
    }
}
