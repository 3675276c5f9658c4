/*
 * Reads a history lookup: Gson maps the "data" object onto SetHistoryRequest.HistoryData, and only
 * its key is used here. The Parcel form is the parent's fields, then data written with writeValue
 * and read back with readValue in the same order.
 */
package com.velsano.cloud.system.server.parser.obj.application.request;

import android.os.Parcel;

import com.velsano.cloud.system.server.parser.obj.BaseRequest;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * applicationManager.getHistory: the history value kept under "data": {"key": ...}.
 */
public class GetHistoryRequest extends BaseRequest {

    @Expose
    @SerializedName("data")
    private SetHistoryRequest.HistoryData data;

    protected GetHistoryRequest(Parcel in) {
        super(in);
        // The class loader of HistoryData lets readValue find its CREATOR.
        data = (SetHistoryRequest.HistoryData) in.readValue(SetHistoryRequest.HistoryData.class.getClassLoader());
    }

    public static final Creator<GetHistoryRequest> CREATOR = new Creator<GetHistoryRequest>() {
        @Override
        public GetHistoryRequest createFromParcel(Parcel in) {
            return new GetHistoryRequest(in);
        }

        @Override
        public GetHistoryRequest[] newArray(int size) {
            return new GetHistoryRequest[size];
        }
    };

    public String getHistoryKey() {
        // A request without "data" gives null here, not an exception; a "data" object without
        // "key" gives null too.
        return data != null ? data.getKey() : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(data);
    }

    @Override
    public String toString() {
        return "GetHistoryRequest{" + super.toString() + ", data=" + data + '}';
    }
}
