/*
 * Argument of ExternalPinInput.doExternalConnection.
 */
package com.newland.mtype.module.common.pin;

/** Stop bits of the serial link to an external PIN pad. */
public enum StopBitType {
    ONE, TWO
}
