/*
 * Data mode argument of SecurityModule.bidirectionalAuthentication.
 */
package com.newland.mtype.module.common.security;

/** Whether the authentication data is sent in clear or encrypted. */
public enum AuthDataMode {
    PLAIN, ENCRYPTED
}
