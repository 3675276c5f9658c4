/*
 * Holds a session timeout setting as two strings, a value and a msg, nested under data in the JSON
 * beside the BaseRequest fields. It also moves through a Parcel: the base fields go first, then
 * the nested data, written with writeValue. The nested class writes value and then message, and
 * its constructor must read them back in that same sequence.
 */
package com.velsano.cloud.system.server.parser.obj.application.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.velsano.cloud.system.server.parser.obj.BaseRequest;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SetSessionTimeoutRequest extends BaseRequest {

    @Expose
    @SerializedName(value = "data")
    private SessionTimeoutData data;

    /**
     * The base class consumes its fields from the Parcel before data is read; reversing these two
     * steps would misalign every later read.
     */
    protected SetSessionTimeoutRequest(Parcel in) {
        super(in);
        data = (SessionTimeoutData) in.readValue(SessionTimeoutData.class.getClassLoader());
    }

    public static final Creator<SetSessionTimeoutRequest> CREATOR = new Creator<SetSessionTimeoutRequest>() {
        @Override
        public SetSessionTimeoutRequest createFromParcel(Parcel in) {
            return new SetSessionTimeoutRequest(in);
        }

        @Override
        public SetSessionTimeoutRequest[] newArray(int size) {
            return new SetSessionTimeoutRequest[size];
        }
    };

    public SessionTimeoutData getData() {
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Passing data through writeValue, not writeToParcel, is what lets the constructor use
        // readValue and get back null when data was null.
        dest.writeValue(data);
    }

    @Override
    public String toString() {
        return "SetSessionTimeoutRequest{" +
                "data=" + data +
                '}';
    }

    /**
     * Both value and message are raw strings; no conversion to a number or unit happens in this
     * class.
     */
    public static class SessionTimeoutData implements Parcelable {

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
         * The order here, value then message, has to stay in step with writeToParcel below, or the
         * two strings would swap on the receiving side.
         */
        protected SessionTimeoutData(Parcel in) {
            value = in.readString();
            message = in.readString();
        }

        public static final Creator<SessionTimeoutData> CREATOR = new Creator<SessionTimeoutData>() {
            @Override
            public SessionTimeoutData createFromParcel(Parcel in) {
                return new SessionTimeoutData(in);
            }

            @Override
            public SessionTimeoutData[] newArray(int size) {
                return new SessionTimeoutData[size];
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
            return "SessionTimeoutData{" +
                    "message='" + message + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }
    }
}
