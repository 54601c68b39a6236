/*
 * Passed to the standard and Chinaums PIN entry calls of PinInput.
 */
package com.newland.mtype.module.common.pin;

/** Whether the ENTER key is needed to finish PIN entry. */
public enum PinConfirmType {
    ENABLE_ENTER, DISABLE_ENTER
}
