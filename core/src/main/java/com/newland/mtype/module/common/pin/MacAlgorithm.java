/*
 * Algorithm argument of every MAC call in PinInput and ExternalPinInput.
 */
package com.newland.mtype.module.common.pin;

/** MAC algorithms: ANSI X9.9, ANSI X9.19, and the XOR-then-ECB method. */
public enum MacAlgorithm {
    X99, X919, ECB
}
