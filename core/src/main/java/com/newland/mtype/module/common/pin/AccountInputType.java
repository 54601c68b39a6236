/*
 * Passed to PIN entry calls together with the account number.
 */
package com.newland.mtype.module.common.pin;

/** Whether the account number takes part in the PIN block. */
public enum AccountInputType {
    USE_ACCOUNT, UNUSE_ACCOUNT
}
