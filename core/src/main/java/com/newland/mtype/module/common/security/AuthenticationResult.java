/*
 * Holds the answer of bidirectionalAuthentication and generateAsymmetricData; all three fields are
 * set once by a constructor.
 */
package com.newland.mtype.module.common.security;

/** Outcome of an authentication step: a result code, the returned data and its signature. */
public class AuthenticationResult {

    public enum ResultCode {
        SUCCESS, FAILED
    }

    private ResultCode resultCode;
    private byte[] data;
    private byte[] signature;

    /**
     * The two-argument form leaves signature null, so getSignature gives null whenever no
     * signature was supplied.
     */
    public AuthenticationResult(ResultCode resultCode, byte[] data) {
        this(resultCode, data, null);
    }

    public AuthenticationResult(ResultCode resultCode, byte[] data, byte[] signature) {
        this.resultCode = resultCode;
        this.data = data;
        this.signature = signature;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getSignature() {
        return signature;
    }
}
