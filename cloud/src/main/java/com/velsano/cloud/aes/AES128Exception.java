package com.velsano.cloud.aes;

import com.velsano.cloud.constant.ErrorCode;

/**
 * Encryption or decryption failed; reported to the app as its error code.
 */
public class AES128Exception extends Exception {

    private final ErrorCode errorCode;

    public AES128Exception(String message, Throwable cause, ErrorCode errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
