/*
 * A SessionTimer variant for inactivity: when its timer fires it reports code 3002 with the
 * no-action alarm type, and unlike the base timer it does not pause the session.
 */
package com.velsano.cloud.system.server;

import android.util.Log;

import com.velsano.cloud.ApexCloudSession;
import com.velsano.cloud.system.server.parser.obj.ProtocolType;
import com.velsano.cloud.system.util.ApexLogger;

public class SessionNoActionTimer extends SessionTimer {

    private static final String TAG = "SessionNoActionTimer";

    public SessionNoActionTimer(ApexCloudSession apexCloudSession) {
        super(apexCloudSession);
    }

    @Override
    protected void notifyResult() {
        if (ApexLogger.DEBUG) Log.d(TAG, "notifyResult: "+apexCloudSession);
        sendResult(3002, requestId, ProtocolType.applicationManagerNotiryNoActionAlarm);
    }
}
