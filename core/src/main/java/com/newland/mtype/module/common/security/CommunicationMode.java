/*
 * Argument of SecurityModule.setCommunicationMode.
 */
package com.newland.mtype.module.common.security;

/** Link the device communicates over. */
public enum CommunicationMode {
    AUDIO, BLUETOOTH, USB
}
