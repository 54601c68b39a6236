/*
 * Touches only the one stream it was given and passes no UI flags. The saved volume survives any
 * number of changes until stop.
 */
package com.newland.audio.codec;

import android.media.AudioManager;

/** Sets the volume of one stream and keeps the volume from before the first change, so stop can put it back. */
final class AudioHelper {
    private final AudioManager audioManager;
    private final int streamType;
    /**
     * -1 means nothing is saved, since a real stream volume is never negative.
     */
    private int savedVolume = -1;

    AudioHelper(AudioManager audioManager, int streamType) {
        this.audioManager = audioManager;
        this.streamType = streamType;
    }

    int getMaxVolume() {
        return audioManager.getStreamMaxVolume(streamType);
    }

    /** Sets the volume (clamped to 0..max) and returns the one it replaces. */
    int setVolume(int volume) {
        int old = audioManager.getStreamVolume(streamType);
        if (savedVolume < 0) {
            savedVolume = old;
        }
        // With a maximum of 15, a request of 20 sets 15 and -3 sets 0. The return value is the
        // volume read before the change, not the clamped one.
        audioManager.setStreamVolume(streamType, Math.max(0, Math.min(volume, getMaxVolume())), 0);
        return old;
    }

    int setMaxVolume() {
        return setVolume(getMaxVolume());
    }

    /** Puts back the volume from before the first change. */
    void stop() {
        if (savedVolume >= 0) {
            audioManager.setStreamVolume(streamType, savedVolume, 0);
            // Cleared so the next change saves afresh.
            savedVolume = -1;
        }
    }
}
