/*
 * Carries a message text and a value text under the JSON keys msg and value inside data, on top of
 * the BaseRequest fields, and can travel as a Parcelable. Parcel writing puts the base fields
 * first and then data. The nested data writes value before message, and its Parcel constructor
 * reads them in that same order even though the fields are declared the other way round.
 */
package com.velsano.cloud.system.server.parser.obj.application.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.velsano.cloud.system.server.parser.obj.BaseRequest;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SetNoActionAlarmRequest extends BaseRequest {

    @Expose
    @SerializedName(value = "data")
    private NoActionAlarmData data;

    /**
     * Protected, so code outside this package and its subclasses builds the request from a Parcel
     * through CREATOR. The base part has to be read before data, to mirror writeToParcel.
     */
    protected SetNoActionAlarmRequest(Parcel in) {
        super(in);
        data = (NoActionAlarmData) in.readValue(NoActionAlarmData.class.getClassLoader());
    }

    public static final Creator<SetNoActionAlarmRequest> CREATOR = new Creator<SetNoActionAlarmRequest>() {
        @Override
        public SetNoActionAlarmRequest createFromParcel(Parcel in) {
            return new SetNoActionAlarmRequest(in);
        }

        @Override
        public SetNoActionAlarmRequest[] newArray(int size) {
            return new SetNoActionAlarmRequest[size];
        }
    };

    public NoActionAlarmData getData() {
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeValue records the type ahead of the object, which lets the readValue call in the
        // constructor rebuild the nested data, or null if data was null.
        dest.writeValue(data);
    }

    @Override
    public String toString() {
        return "SetNoActionAlarmRequest{" +
                "data=" + data +
                '}';
    }

    /**
     * Both fields stay strings, so value is neither checked nor converted here; callers parse it
     * themselves.
     */
    public static class NoActionAlarmData implements Parcelable {

        @Expose
        @SerializedName(value = "msg")
        private String message;

        @Expose
        @SerializedName(value = "value")
        private String value;

        public String getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }

        /**
         * value is read before message to match writeToParcel. The declared order of the fields
         * has no effect on the Parcel layout, only these two sequences do.
         */
        protected NoActionAlarmData(Parcel in) {
            value = in.readString();
            message = in.readString();
        }

        public static final Creator<NoActionAlarmData> CREATOR = new Creator<NoActionAlarmData>() {
            @Override
            public NoActionAlarmData createFromParcel(Parcel in) {
                return new NoActionAlarmData(in);
            }

            @Override
            public NoActionAlarmData[] newArray(int size) {
                return new NoActionAlarmData[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(value);
            dest.writeString(message);
        }

        @Override
        public String toString() {
            return "NoActionAlarmData{" +
                    "message='" + message + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }
    }
}
