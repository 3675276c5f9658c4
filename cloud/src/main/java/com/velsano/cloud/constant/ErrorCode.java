package com.velsano.cloud.constant;

import android.content.Context;

/**
 * Error codes that reach the app through ApexCloudEventListener.notifyErrorEvent(code, detail).
 * The CODE_ values are WebSocket close codes; the ERR_ values are the SDK's own.
 */
public enum ErrorCode {
    CODE_1000(1000, "Normal closure"),
    CODE_1002(1002, "Protocol error"),
    CODE_1006(1006, "Abnormal closure: the connection to the cloud was lost"),
    CODE_1016(1016, "Encryption error"),
    CONNECT_SERVER_ERROR(2000, "Cannot connect to the cloud server"),
    ERR_DECTECTED_DISCONNECTION_RECV(2001, "The session is not connected to the cloud"),
    ERR_IMAGE_DECODE(2002, "Cannot decode the data received from the cloud"),
    ERR_MEMORY_SPACE_DEFICIENCY(2003, "Not enough memory for the cache"),
    ERR_SERVER_BAD_REQUEST(2400, "The cloud refused the request (HTTP 400)"),
    ERR_SERVER_SESSION_FULL(2406, "The cloud has no free session (HTTP 406)"),
    ERR_UNKNOWN(2999, "Unknown error"),
    ;

    private final int code;
    private final String detail;

    ErrorCode(int code, String detail) {
        this.code = code;
        this.detail = detail;
    }

    public int getCode() {
        return code;
    }

    /**
     * @param context the player's context, null when there is none
     */
    public String getDetail(Context context) {
        return detail;
    }

    /**
     * @return the constant with that code, ERR_UNKNOWN for any other code
     */
    public static ErrorCode findByCode(int code) {
        for (ErrorCode errorCode : values()) {
            if (errorCode.code == code) {
                return errorCode;
            }
        }
        return ERR_UNKNOWN;
    }
}
