/*
 * A notification response that extends BaseResponse with a JSON "data" object holding a single
 * "msg" string, and that can be passed between Android components as a Parcelable. Gson fills the
 * data field from the "data" key, or callers build one from a request id, protocol type and
 * message. writeToParcel writes the superclass fields first and then data, and the Parcel
 * constructor reads them back in that same order, so the two must change together. The private
 * nested NotifyData class is only a parcelable wrapper for the message text.
 */
package com.velsano.cloud.system.server.parser.obj;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BaseNotify extends BaseResponse {

    public static final int DEFAULT_REQUEST_ID = 0;
    /**
     * Android uses this creator to rebuild instances from a Parcel and to allocate arrays of them.
     */
    public static final Parcelable.Creator<BaseNotify> CREATOR = new Parcelable.Creator<BaseNotify>() {
        @Override
        public BaseNotify createFromParcel(Parcel in) {
            return new BaseNotify(in);
        }

        @Override
        public BaseNotify[] newArray(int size) {
            return new BaseNotify[size];
        }
    };

    @SerializedName("data")
    @Expose
    private NotifyData data;

    /**
     * The superclass fields must be read before data because writeToParcel writes them first.
     * readValue uses the NotifyData class loader to find its CREATOR.
     */
    protected BaseNotify(Parcel in) {
        super(in);
        data = (NotifyData) in.readValue(NotifyData.class.getClassLoader());
    }

    public BaseNotify(int requestId, ProtocolType protocolType, String msg) {
        super(requestId, protocolType);
        data = new NotifyData(msg);
    }

    @Override
    public void setResult(boolean result) {
        super.setResult(result);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeValue records the value's type along with it, so a null data object comes back as
        // null.
        dest.writeValue(data);
    }

    /**
     * Replaces the whole data object rather than changing the message in place, so it also works
     * when data is still null.
     */
    public void setNotifyData(String message) {
        this.data = new NotifyData(message);
    }

    public NotifyData getData() {
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "BaseNotify{" +
                super.toString() +
                "data=" + data +
                '}';
    }

    private static class NotifyData implements Parcelable{
        @SerializedName("msg")
        @Expose
        private String message;

        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return "NotifyData{" +
                    "message='" + message + '\'' +
                    '}';
        }

        /**
         * Reads only the message string, matching writeToParcel below.
         */
        protected NotifyData(Parcel in) {
            message = in.readString();
        }

        public NotifyData(String msg) {
            message = msg;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(message);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<NotifyData> CREATOR = new Creator<NotifyData>() {
            @Override
            public NotifyData createFromParcel(Parcel in) {
                return new NotifyData(in);
            }

            @Override
            public NotifyData[] newArray(int size) {
                return new NotifyData[size];
            }
        };
    }
}
