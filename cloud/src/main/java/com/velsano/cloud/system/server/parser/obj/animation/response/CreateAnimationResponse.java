/*
 * Answers a frame-animation create with one int, the animation state, sent as "state". The state
 * is IAct_None until setResultData sets it, and a response is built per state, so one animation
 * yields several. The Parcel form is the parent's fields followed by the int, read back in that
 * order by the protected constructor.
 */
package com.velsano.cloud.system.server.parser.obj.animation.response;

import android.os.Parcel;

import com.velsano.cloud.system.server.parser.obj.BaseResponse;
import com.velsano.cloud.system.server.parser.obj.ProtocolType;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reports the state of an animation to the cloud; one response is sent for each state it passes.
 */
public class CreateAnimationResponse extends BaseResponse {

    /**
     * The values of "state", 0 to 3: none, started, animating, finished.
     */
    public static final int IAct_None = 0;
    public static final int IAct_Started = 1;
    public static final int IAct_Animating = 2;
    public static final int IAct_Finished = 3;

    @Expose
    @SerializedName("state")
    private int animationState = IAct_None;

    public CreateAnimationResponse(int requestId, ProtocolType protocolType) {
        super(requestId, protocolType);
    }

    protected CreateAnimationResponse(Parcel in) {
        super(in);
        animationState = in.readInt();
    }

    public static final Creator<CreateAnimationResponse> CREATOR = new Creator<CreateAnimationResponse>() {
        @Override
        public CreateAnimationResponse createFromParcel(Parcel in) {
            return new CreateAnimationResponse(in);
        }

        @Override
        public CreateAnimationResponse[] newArray(int size) {
            return new CreateAnimationResponse[size];
        }
    };

    /**
     * Stores the state with no range check, so a value such as 7 is sent as "state":7.
     */
    public void setResultData(int animationState) {
        this.animationState = animationState;
    }

    public int getAnimationState() {
        return animationState;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The Parcel constructor reads this int right after super(in), so the order here must stay
        // the same.
        dest.writeInt(animationState);
    }

    @Override
    public String toString() {
        return "CreateAnimationResponse{" + super.toString() + ", state=" + animationState + '}';
    }
}
