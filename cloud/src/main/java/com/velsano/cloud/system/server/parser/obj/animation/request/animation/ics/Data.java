/*
 * The parameters of one animation step, parsed from JSON: an optional clip area, an interpolation
 * curve, a duration, a delay, an action, an integer value and a fade flag. Gson sets the fields by
 * reflection and can use the public no-argument constructor to create instances. The Parcel
 * constructor and writeToParcel must keep exactly the same field order, because a Parcel stores
 * values by position only.
 */
package com.velsano.cloud.system.server.parser.obj.animation.request.animation.ics;

import android.os.Parcel;
import android.os.Parcelable;

import com.velsano.cloud.system.server.parser.obj.animation.request.animation.Action;
import com.velsano.cloud.system.server.parser.obj.animation.request.animation.InterpolatorType;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public  class Data  implements Parcelable {

    /**
     * Stays null when the JSON has no "clipArea" key.
     */
    @SerializedName("clipArea")
    @Expose
    private Clip clip = null;
    @SerializedName("curve")
    @Expose
    private InterpolatorType interpolatorType;
    @SerializedName("duration")
    @Expose
    private long duration;
    @SerializedName("delay")
    @Expose
    private long delay;
    @SerializedName("action")
    @Expose
    private Action action ;
    @SerializedName("value")
    @Expose
    private int value;
    @SerializedName("fade")
    @Expose
    private int fade;

    /**
     * Tagged values (clip, curve, duration, delay, action) are read with readValue in the order
     * written, followed by the two raw ints. A null clip or action written by writeValue comes
     * back as null.
     */
    protected Data(Parcel in) {
        clip = (Clip) in.readValue(Clip.class.getClassLoader());
        interpolatorType = (InterpolatorType) in.readValue(InterpolatorType.class.getClassLoader());
        // writeValue boxes the long into a Long, so it comes back as a Long here and is unboxed
        // into the field.
        duration = (Long) in.readValue(Long.class.getClassLoader());
        delay = (Long) in.readValue(Long.class.getClassLoader());
        action = (Action) in.readValue(Action.class.getClassLoader());
        // value and fade are raw ints and must stay after the tagged values, as in writeToParcel.
        value = in.readInt();
        fade = in.readInt();
    }

    /**
     * Used when an instance is created without a Parcel, for example by Gson; the fields keep
     * their defaults until they are set.
     */
    public Data() {
    }

    public Clip getClip() {
        return clip;
    }

    public InterpolatorType getInterpolatorType() {
        return interpolatorType;
    }

    public long getDuration() {
        return duration;
    }

    public long getDelay() {
        return delay;
    }

    public Action getAction() {
        return action;
    }

    public int getValue() {
        return value;
    }

    public boolean isFade() {
        // True only when fade is exactly 1, so 0, 2 or a missing key (which leaves the default 0)
        // all give false.
        return fade == 1;
    }

    public static final Creator<Data> CREATOR = new Creator<Data>() {
        @Override
        public Data createFromParcel(Parcel in) {
            return new Data(in);
        }

        @Override
        public Data[] newArray(int size) {
            return new Data[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(clip);
        dest.writeValue(interpolatorType);
        dest.writeValue(duration);
        dest.writeValue(delay);
        dest.writeValue(action);
        dest.writeInt(value);
        dest.writeInt(fade);
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public String toString() {
        return "Data{" +
                "clip=" + clip +
                ", interpolatorType=" + interpolatorType +
                ", duration=" + duration +
                ", delay=" + delay +
                ", action=" + action +
                ", value=" + value +
                ", fade=" + fade +
                '}';
    }
}
