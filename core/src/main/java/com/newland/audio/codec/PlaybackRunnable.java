/*
 * Thread body that hands control to AudioSender.playLoop, so playback runs on whichever thread
 * starts it and ends when playLoop returns.
 */
package com.newland.audio.codec;

/** Body of the playback thread. */
final class PlaybackRunnable implements Runnable {
    private final AudioSender sender;

    PlaybackRunnable(AudioSender sender) {
        this.sender = sender;
    }

    @Override
    public void run() {
        sender.playLoop();
    }
}
