/*
 * Wraps a single integer flag, found under data.value in the JSON, that Gson fills or a Parcel
 * rebuilds. The request writes its BaseRequest part first and its nested data second, and the
 * Parcel constructor reads them back in that order. The nested class carries only the integer, and
 * isEnable treats only the value 1 as on.
 */
package com.velsano.cloud.system.server.parser.obj.application.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.velsano.cloud.system.server.parser.obj.BaseRequest;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DisplayGuideLineRequest extends BaseRequest {

    @Expose
    @SerializedName(value = "data")
    private DisplayGuideLineData data;

    /**
     * super(in) must run first so the base fields are consumed before the data. readValue uses the
     * nested class's loader to find its CREATOR, and it returns null when null was written.
     */
    public DisplayGuideLineRequest(Parcel in) {
        super(in);
        data = (DisplayGuideLineData) in.readValue(DisplayGuideLineData.class.getClassLoader());
    }

    public static final Creator<DisplayGuideLineRequest> CREATOR = new Creator<DisplayGuideLineRequest>() {
        @Override
        public DisplayGuideLineRequest createFromParcel(Parcel in) {
            return new DisplayGuideLineRequest(in);
        }

        @Override
        public DisplayGuideLineRequest[] newArray(int size) {
            return new DisplayGuideLineRequest[size];
        }
    };

    public DisplayGuideLineData getData() {
        return data;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeValue tags the value's type ahead of it, so a null data comes back as null instead
        // of breaking the read.
        dest.writeValue(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Has no constructor other than the Parcel one, so other code gets instances only through Gson
     * or CREATOR.
     */
    public static class DisplayGuideLineData implements Parcelable {

        @Expose
        @SerializedName(value = "value")
        private int value;

        protected DisplayGuideLineData(Parcel in) {
            value = in.readInt();
        }

        public static final Creator<DisplayGuideLineData> CREATOR = new Creator<DisplayGuideLineData>() {
            @Override
            public DisplayGuideLineData createFromParcel(Parcel in) {
                return new DisplayGuideLineData(in);
            }

            @Override
            public DisplayGuideLineData[] newArray(int size) {
                return new DisplayGuideLineData[size];
            }
        };

        public int getValue() {
            return value;
        }

        /**
         * Any value other than 1, such as 0, 2 or -1, counts as disabled; when the JSON has no
         * value key, the int stays at its default of 0 and so reads as disabled.
         */
        public boolean isEnable() {
            return value == 1;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(value);
        }

        @Override
        public String toString() {
            return "DisplayGuideLineData{" +
                    "value=" + value +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "DisplayGuideLineRequest{" +
                "data=" + data +
                '}';
    }
}
