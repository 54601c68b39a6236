/*
 * Mode argument of the PinInput and ExternalPinInput encrypt and decrypt calls.
 */
package com.newland.mtype.module.common.pin;

/** Block cipher mode of encrypt/decrypt. */
public enum EncryptType {
    ECB, CBC
}
