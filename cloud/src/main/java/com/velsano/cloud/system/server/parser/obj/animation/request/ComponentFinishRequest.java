/*
 * Holds a finish request that Gson reads from the whole web-message JSON. The base class takes
 * requestId and protocolType, and this class takes the data object, of which only id is kept.
 * getId is the one reader, and the Parcel form writes the base fields first, then data as one
 * value.
 */
package com.velsano.cloud.system.server.parser.obj.animation.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.velsano.cloud.system.server.parser.obj.BaseRequest;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * animationManager.finishAnimation: end the animation of the component with this id and remove it.
 */
public class ComponentFinishRequest extends BaseRequest {

    @Expose
    @SerializedName("data")
    private FinishData data;

    protected ComponentFinishRequest(Parcel in) {
        super(in);
        // readValue rebuilds FinishData through its CREATOR, using the class name that writeValue
        // stored, and gives null if null was written.
        data = (FinishData) in.readValue(FinishData.class.getClassLoader());
    }

    public static final Creator<ComponentFinishRequest> CREATOR = new Creator<ComponentFinishRequest>() {
        @Override
        public ComponentFinishRequest createFromParcel(Parcel in) {
            return new ComponentFinishRequest(in);
        }

        @Override
        public ComponentFinishRequest[] newArray(int size) {
            return new ComponentFinishRequest[size];
        }
    };

    /**
     * @return the id of the component, null when the request has none
     */
    public String getId() {
        // Null both when data is absent and when data has no id.
        return data != null ? data.id : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must stay after super.writeToParcel to match the constructor's read order.
        dest.writeValue(data);
    }

    @Override
    public String toString() {
        return "ComponentFinishRequest{" + super.toString() + ", id=" + getId() + '}';
    }

    private static class FinishData implements Parcelable {
        @Expose
        @SerializedName("id")
        private String id;

        protected FinishData(Parcel in) {
            // Reads just the id string that writeToParcel writes.
            id = in.readString();
        }

        public static final Creator<FinishData> CREATOR = new Creator<FinishData>() {
            @Override
            public FinishData createFromParcel(Parcel in) {
                return new FinishData(in);
            }

            @Override
            public FinishData[] newArray(int size) {
                return new FinishData[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
