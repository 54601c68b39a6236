/*
 * Builds Logger instances; nothing is cached, so each call returns a new one.
 */
package com.newland.audio.codec;

final class LoggerFactory {
    private LoggerFactory() {
    }

    /** A logger tagged with the class's simple name. */
    static Logger getLogger(Class<?> cls, boolean debug) {
        return new Logger(cls.getSimpleName(), debug);
    }
}
