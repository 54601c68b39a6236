/*
 * First argument of SecurityModule.bidirectionalAuthentication.
 */
package com.newland.mtype.module.common.security;

/** Key kind used in bidirectional authentication. */
public enum AuthenticationType {
    SYMMETRIC, ASYMMETRIC
}
