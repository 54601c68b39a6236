/*
 * ONLINE means the issuer verifies the PIN; OFFLINE means the card itself does.
 */
package com.newland.mtype.module.common.emv;

/**
 * Where the PIN of an EMV transaction is verified.
 */
public enum EmvPinInputType {
	ONLINE, OFFLINE
}
