/*
 * Key use argument of loadWorkingKey and loadWorkingKeyAndVerfy.
 */
package com.newland.mtype.module.common.pin;

/** Use of a working key being loaded. */
public enum WorkingKeyType {
    PININPUT, MAC, DATAENCRYPT
}
