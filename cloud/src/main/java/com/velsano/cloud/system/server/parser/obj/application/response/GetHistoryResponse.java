/*
 * Answers applicationManager.getHistory with the stored value as a plain string under "data". The
 * public constructor passes the request id and protocol type on to BaseResponse, and historyData
 * stays null until setHistoryData is called. The Parcel form is the parent's fields followed by
 * this string.
 */
package com.velsano.cloud.system.server.parser.obj.application.response;

import android.os.Parcel;

import com.velsano.cloud.system.server.parser.obj.BaseResponse;
import com.velsano.cloud.system.server.parser.obj.ProtocolType;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The answer to applicationManager.getHistory: the value kept under the key, in "data".
 */
public class GetHistoryResponse extends BaseResponse {

    @Expose
    @SerializedName("data")
    private String historyData;

    public GetHistoryResponse(int requestId, ProtocolType protocolType) {
        super(requestId, protocolType);
    }

    protected GetHistoryResponse(Parcel in) {
        super(in);
        // readString returns null for a null written by writeString, so an unset value stays null
        // rather than becoming empty.
        historyData = in.readString();
    }

    public static final Creator<GetHistoryResponse> CREATOR = new Creator<GetHistoryResponse>() {
        @Override
        public GetHistoryResponse createFromParcel(Parcel in) {
            return new GetHistoryResponse(in);
        }

        @Override
        public GetHistoryResponse[] newArray(int size) {
            return new GetHistoryResponse[size];
        }
    };

    public void setHistoryData(String historyData) {
        this.historyData = historyData;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The order must match the Parcel constructor, which reads this string after super(in).
        dest.writeString(historyData);
    }

    @Override
    public String toString() {
        return "GetHistoryResponse{" + super.toString() + ", data='" + historyData + "'}";
    }
}
