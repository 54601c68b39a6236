/*
 * Scheme argument of deviceIdentify, serverIdentify and updateIdentifySecurity.
 */
package com.newland.mtype.module.common.security;

/** Key scheme of device identification. */
public enum CertifiedModel {
    SYMMETRIC, RSA
}
