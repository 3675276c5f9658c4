/*
 * Carries a history entry to store: Gson maps the JSON "data" object onto the nested HistoryData,
 * and getHistory hands out its key and value as an android.util.Pair. HistoryData is also reused
 * by GetHistoryRequest, which reads only the key. Both classes parcel in a fixed order: the outer
 * class writes the parent's fields and then data as one value, and HistoryData writes key then
 * value as two strings.
 */
package com.velsano.cloud.system.server.parser.obj.application.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.velsano.cloud.system.server.parser.obj.BaseRequest;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * applicationManager.setHistory: keep "data": {"key": ..., "value": ...} for the app.
 */
public class SetHistoryRequest extends BaseRequest {

    @Expose
    @SerializedName("data")
    private HistoryData data;

    protected SetHistoryRequest(Parcel in) {
        super(in);
        // Uses HistoryData's class loader so readValue can find its CREATOR.
        data = (HistoryData) in.readValue(HistoryData.class.getClassLoader());
    }

    public static final Creator<SetHistoryRequest> CREATOR = new Creator<SetHistoryRequest>() {
        @Override
        public SetHistoryRequest createFromParcel(Parcel in) {
            return new SetHistoryRequest(in);
        }

        @Override
        public SetHistoryRequest[] newArray(int size) {
            return new SetHistoryRequest[size];
        }
    };

    /**
     * @return key and value; both null when the request has no data
     */
    public Pair<String, String> getHistory() {
        // A new Pair on each call; the pair itself is never null, so callers test first and second
        // rather than the pair.
        return data != null ? new Pair<>(data.key, data.value) : new Pair<String, String>(null, null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(data);
    }

    @Override
    public String toString() {
        return "SetHistoryRequest{" + super.toString() + ", data=" + data + '}';
    }

    /**
     * A history entry: "key" and, for setHistory, "value".
     */
    public static class HistoryData implements Parcelable {

        @Expose
        @SerializedName("key")
        private String key;

        @Expose
        @SerializedName("value")
        private String value;

        protected HistoryData(Parcel in) {
            // Must read in the order writeToParcel writes: key, then value. Swapping one side
            // would swap the two fields.
            key = in.readString();
            value = in.readString();
        }

        public static final Creator<HistoryData> CREATOR = new Creator<HistoryData>() {
            @Override
            public HistoryData createFromParcel(Parcel in) {
                return new HistoryData(in);
            }

            @Override
            public HistoryData[] newArray(int size) {
                return new HistoryData[size];
            }
        };

        public String getKey() {
            return key;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(key);
            dest.writeString(value);
        }

        @Override
        public int describeContents() {
            // No file descriptors among the fields, so no content flags are reported.
            return 0;
        }

        @Override
        public String toString() {
            return "HistoryData{key='" + key + "', value='" + value + "'}";
        }
    }
}
