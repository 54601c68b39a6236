/*
 * Argument of PinInput.loadMainKey, read together with its kekIndex.
 */
package com.newland.mtype.module.common.pin;

/** How a main key being loaded is protected: in clear, or encrypted under the key at kekIndex. */
public enum KekUsingType {
    NONE, MAIN_KEY
}
