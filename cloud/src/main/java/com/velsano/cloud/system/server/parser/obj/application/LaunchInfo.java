/*
 * Holds a url and an app name that Gson fills from the JSON keys url and appName, and that Android
 * can pass between components as a Parcelable. writeToParcel and the Parcel constructor carry the
 * two strings in the same order.
 */
package com.velsano.cloud.system.server.parser.obj.application;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LaunchInfo implements Parcelable {

    @Expose
    @SerializedName(value = "url")
    private String url;

    @Expose
    @SerializedName(value = "appName")
    private String appName;

    public LaunchInfo(String url, String appName) {
        this.url = url;
        this.appName = appName;
    }

    /**
     * Reads url and then appName, the same order writeToParcel writes them; changing one order
     * without the other would swap the two fields.
     */
    protected LaunchInfo(Parcel in) {
        url = in.readString();
        appName = in.readString();
    }

    public static final Creator<LaunchInfo> CREATOR = new Creator<LaunchInfo>() {
        @Override
        public LaunchInfo createFromParcel(Parcel in) {
            return new LaunchInfo(in);
        }

        @Override
        public LaunchInfo[] newArray(int size) {
            return new LaunchInfo[size];
        }
    };

    public String getUrl() {
        return url;
    }

    public String getAppName() {
        return appName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(appName);
    }

    @Override
    public String toString() {
        // Null fields print as the text null inside the quotes.
        return "LaunchInfo{" +
                "url='" + url + '\'' +
                ", appName='" + appName + '\'' +
                '}';
    }
}
