/*
 * Carries the payload of a frame-animation create request: Gson fills data from the JSON "data"
 * object, and getData hands it out unchanged, null if the JSON had none. The Parcel form is the
 * parent's fields first and then data as one value, and the protected constructor reads them back
 * in that same order.
 */
package com.velsano.cloud.system.server.parser.obj.animation.request.animation.ics;

import android.os.Parcel;

import com.velsano.cloud.system.server.parser.obj.BaseRequest;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * frameAnimationManager.createAnimation: capture the screen (or its clip area) and scroll it away
 * when the next frame arrives.
 */
public class ICSScrollData extends BaseRequest {

    @Expose
    @SerializedName("data")
    private Data data;

    protected ICSScrollData(Parcel in) {
        super(in);
        // readValue needs Data's class loader to find the class of the parcelled value; this must
        // stay after super(in) to match writeToParcel.
        data = (Data) in.readValue(Data.class.getClassLoader());
    }

    public static final Creator<ICSScrollData> CREATOR = new Creator<ICSScrollData>() {
        @Override
        public ICSScrollData createFromParcel(Parcel in) {
            return new ICSScrollData(in);
        }

        @Override
        public ICSScrollData[] newArray(int size) {
            return new ICSScrollData[size];
        }
    };

    public Data getData() {
        return data;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must follow super.writeToParcel, because the Parcel constructor reads the parent's
        // fields before this value.
        dest.writeValue(data);
    }

    @Override
    public String toString() {
        return "ICSScrollData{" + super.toString() + ", data=" + data + '}';
    }
}
