package com.velsano.cloud.impl;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * A web message: request id, "package.method" protocol type and data. Gson writes these three
 * fields as the message's JSON; the session id stays on this side.
 */
public class ApexMessageImpl extends com.velsano.cloud.ApexMessage {

    @Keep
    @SerializedName("requestId")
    private int requestId;

    @Keep
    @SerializedName("protocolType")
    private String protocolType;

    @Keep
    @SerializedName("data")
    private String data;

    /** Session the message was received from */
    private transient String sessionID;

    public ApexMessageImpl(int requestId, String protocolType, String data) {
        this.requestId = requestId;
        this.protocolType = protocolType;
        this.data = data;
    }

    public int getRequestId() {
        return requestId;
    }

    public String getProtocolType() {
        return protocolType;
    }

    /**
     * The part before the first '.', or the whole type when it has none.
     */
    @Override
    public String getProtocolPackage() {
        int index = protocolType != null ? protocolType.indexOf('.') : -1;
        return index < 0 ? protocolType : protocolType.substring(0, index);
    }

    /**
     * The part after the first '.', or null when the type has none.
     */
    @Override
    public String getProtocolMethod() {
        int index = protocolType != null ? protocolType.indexOf('.') : -1;
        return index < 0 ? null : protocolType.substring(index + 1);
    }

    @Override
    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    @Override
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "requestId=" + requestId +
                ", protocolType='" + protocolType + '\'' +
                ", sessionID='" + sessionID + '\'' +
                ", data='" + data + '\'' +
                '}';
    }
}
