package com.velsano.cloud.comp.ic;

import android.util.Log;

import com.google.gson.Gson;
import com.velsano.cloud.impl.ApexCloudSessionImpl;
import com.velsano.cloud.system.server.parser.obj.BaseRequest;
import com.velsano.cloud.system.server.parser.obj.BaseResponse;
import com.velsano.cloud.system.server.parser.obj.animation.request.animation.ics.ICSScrollData;
import com.velsano.cloud.system.server.parser.obj.animation.request.animation.ics.ICSScrollFinishData;
import com.velsano.cloud.system.util.ApexLogger;

/**
 * The CsCloudView behaviour that the three player views share, so that each of them only
 * forwards to it.
 */
final class CsCloudViewHelper {
    private static final String TAG = "CsCloudView";

    private CsCloudViewHelper() {
    }

    /**
     * Runs a FrameAnimationManager request on the view's ApexCloudView.
     */
    static void notifyAnimationMessage(ApexCloudView apexCloudView, BaseRequest request) {
        if (ApexLogger.DEBUG) Log.d(TAG, "notifyAnimationMessage : " + request);
        switch (request.getProtocolType()) {
            case frameAnimationManagerCreateAnimation:
                apexCloudView.createAnimation((ICSScrollData) request);
                break;
            case frameAnimationManagerFinishAnimation:
                apexCloudView.finishAnimation((ICSScrollFinishData) request);
                break;
            default:
                break;
        }
    }

    /**
     * Sends the response's JSON to the cloud; a failure is logged.
     */
    static void sendResult(ApexCloudSessionImpl session, BaseResponse response) {
        String message = new Gson().toJson(response);
        if (ApexLogger.DEBUG) Log.d(TAG, "sendResult to web : " + message);
        try {
            session.sendWeb(message);
        } catch (Exception e) {
            if (ApexLogger.ERROR) Log.e(TAG, "sendResult e: ", e);
        }
    }
}
