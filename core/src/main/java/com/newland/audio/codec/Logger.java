/*
 * Tags every message and drops debug lines when the switch fixed at construction is off; error
 * lines always go out.
 */
package com.newland.audio.codec;

import android.util.Log;

/** Writes to android.util.Log under one tag; debug lines only when enabled. */
final class Logger {
    private final String tag;
    private final boolean debugEnabled;

    Logger(String tag, boolean debugEnabled) {
        this.tag = tag;
        this.debugEnabled = debugEnabled;
    }

    boolean isDebugEnabled() {
        return debugEnabled;
    }

    void debug(String msg) {
        if (debugEnabled) {
            Log.d(tag, msg);
        }
    }

    void error(String msg) {
        Log.e(tag, msg);
    }
}
