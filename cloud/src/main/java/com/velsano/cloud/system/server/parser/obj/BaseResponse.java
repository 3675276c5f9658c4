/*
 * Holds the reply to one cloud request, for JSON output or a Parcel. The id and the protocol
 * type's wire name are fixed at construction, and the result stays at its failure value until
 * setResult(true) is called.
 */
package com.velsano.cloud.system.server.parser.obj;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The answer to a request, sent to the cloud as JSON: the request's id and protocol type string,
 * and the result (1 success, 0 failure).
 */
public class BaseResponse implements Parcelable {

    @Expose
    @SerializedName("requestId")
    private int requestId;

    @Expose
    @SerializedName("protocolType")
    private String protocolType;

    @Expose
    @SerializedName("result")
    private int result = 0;

    public BaseResponse(int requestId, ProtocolType protocolType) {
        this.requestId = requestId;
        // A null type is kept as a null string rather than failing.
        this.protocolType = protocolType != null ? protocolType.getName() : null;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected BaseResponse(Parcel in) {
        requestId = in.readInt();
        protocolType = in.readString();
        result = in.readInt();
    }

    public static final Creator<BaseResponse> CREATOR = new Creator<BaseResponse>() {
        @Override
        public BaseResponse createFromParcel(Parcel in) {
            return new BaseResponse(in);
        }

        @Override
        public BaseResponse[] newArray(int size) {
            return new BaseResponse[size];
        }
    };

    public void setResult(boolean result) {
        // true maps to 1 and false to 0; false gives the same value as a response that was never
        // set.
        this.result = result ? 1 : 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added here must also be read at the same place in the Parcel constructor, or
        // every later read is shifted.
        dest.writeInt(requestId);
        dest.writeString(protocolType);
        dest.writeInt(result);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "BaseResponse{" +
                "requestId=" + requestId +
                ", protocolType='" + protocolType + '\'' +
                ", result=" + result +
                '}';
    }
}
