/*
 * The clip area of an animation: four integer edges that Gson fills from the JSON keys x1, y1, x2
 * and y2, and that can be passed between components as a Parcelable. The values are taken exactly
 * as given, with no check that x2 is at least x1 or y2 at least y1.
 */
package com.velsano.cloud.system.server.parser.obj.animation.request.animation.ics;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public  class Clip implements Parcelable {

    @SerializedName("x1")
    @Expose
    private int cLeft;
    @SerializedName("y1")
    @Expose
    private int cTop;
    @SerializedName("x2")
    @Expose
    private int cRight;
    @SerializedName("y2")
    @Expose
    private int cBottom;

    /**
     * The read order left, top, right, bottom must match the write order in writeToParcel, because
     * Parcel fields carry no names.
     */
    protected Clip(Parcel in) {
        cLeft = in.readInt();
        cTop = in.readInt();
        cRight = in.readInt();
        cBottom = in.readInt();
    }


    public int getcLeft() {
        return cLeft;
    }

    public int getcTop() {
        return cTop;
    }

    public int getcRight() {
        return cRight;
    }

    public int getcBottom() {
        return cBottom;
    }


    /**
     * Android uses this creator to rebuild a Clip from a Parcel through the protected constructor.
     */
    public static final Creator<Clip> CREATOR = new Creator<Clip>() {
        @Override
        public Clip createFromParcel(Parcel in) {
            return new Clip(in);
        }

        @Override
        public Clip[] newArray(int size) {
            return new Clip[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(cLeft);
        dest.writeInt(cTop);
        dest.writeInt(cRight);
        dest.writeInt(cBottom);
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public String toString() {
        return "Param{" +
                "sLeft=" + cLeft +
                ", sTop=" + cTop +
                ", sRight=" + cRight +
                ", sBottom=" + cBottom +
                '}';
    }
}
