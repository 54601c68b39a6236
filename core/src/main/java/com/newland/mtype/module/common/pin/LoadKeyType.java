/*
 * First argument of PinInput.loadWorkingKeyAndVerfy.
 */
package com.newland.mtype.module.common.pin;

/** Form of a working key being loaded: encrypted under its main key, or in clear. */
public enum LoadKeyType {
    ENCRYPTED, PLAIN
}
