package com.velsano.cloud.system.server.parser.obj;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A request of one of the SDK's packages, read from the JSON of a web message: its request id and
 * protocol type; subclasses add their "data".
 */
public class BaseRequest implements Parcelable {

    @Expose
    @SerializedName("requestId")
    private int requestId;

    @Expose
    @SerializedName("protocolType")
    private ProtocolType protocolType;

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected BaseRequest(Parcel in) {
        requestId = in.readInt();
        protocolType = ProtocolType.findByName(in.readString());
    }

    public static final Creator<BaseRequest> CREATOR = new Creator<BaseRequest>() {
        @Override
        public BaseRequest createFromParcel(Parcel in) {
            return new BaseRequest(in);
        }

        @Override
        public BaseRequest[] newArray(int size) {
            return new BaseRequest[size];
        }
    };

    public int getRequestId() {
        return requestId;
    }

    public ProtocolType getProtocolType() {
        return protocolType;
    }

    public ProtocolPackageType getProtocolPackageType() {
        return protocolType != null ? protocolType.getPackageType() : ProtocolPackageType.Other;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(requestId);
        dest.writeString(protocolType != null ? protocolType.getName() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "BaseRequest{" +
                "requestId=" + requestId +
                ", protocolType=" + protocolType +
                '}';
    }
}
