/*
 * A finish request carries no fields of its own, so its Parcel form is only what BaseRequest
 * writes, and CREATOR rebuilds it through the protected constructor.
 */
package com.velsano.cloud.system.server.parser.obj.animation.request.animation.ics;

import android.os.Parcel;

import com.velsano.cloud.system.server.parser.obj.BaseRequest;

/**
 * frameAnimationManager.finishAnimation: end the running scroll animation.
 */
public class ICSScrollFinishData extends BaseRequest {

    /**
     * Reads only the parent's fields, matching the inherited writeToParcel.
     */
    protected ICSScrollFinishData(Parcel in) {
        super(in);
    }

    public static final Creator<ICSScrollFinishData> CREATOR = new Creator<ICSScrollFinishData>() {
        @Override
        public ICSScrollFinishData createFromParcel(Parcel in) {
            return new ICSScrollFinishData(in);
        }

        @Override
        public ICSScrollFinishData[] newArray(int size) {
            return new ICSScrollFinishData[size];
        }
    };
}
