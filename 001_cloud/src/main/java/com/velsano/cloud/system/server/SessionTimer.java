/*
 * Runs a one-shot session timeout. setData stores a request id, a delay in seconds and a message,
 * and start arms a timer thread. If neither cancel nor dispose stops it first, the task reports
 * event code 3001 and pauses the session. The report goes to the event listener first; a JSON
 * notice goes to the web side through the session only when no listener is set or the listener
 * returns false.
 */
package com.velsano.cloud.system.server;

import android.util.Log;

import com.velsano.cloud.ApexCloudEventListener;
import com.velsano.cloud.ApexCloudSession;
import com.velsano.cloud.system.server.parser.obj.BaseNotify;
import com.velsano.cloud.system.server.parser.obj.ProtocolType;
import com.velsano.cloud.system.util.ApexLogger;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class SessionTimer {
    protected String TAG = SessionTimer.class.getSimpleName();

    protected ApexCloudSession apexCloudSession;
    private ApexCloudEventListener apexCloudEventListener;
    protected int requestId = -1;
    private long timeout;
    private String message;
    private Timer timer;
    private TimerTask timerTask;

    public SessionTimer(ApexCloudSession apexCloudSession) {
        this.apexCloudSession = apexCloudSession;
    }

    /**
     * Runs on the timer thread. The notice goes out before pause, so it is sent even when pause
     * throws; that IOException is only logged.
     */
    protected void notifyResult() {
        if (ApexLogger.DEBUG) Log.d(TAG, "notifyResult message: " + message);
        sendResult(3001, requestId, ProtocolType.applicationManagerNotifySessionTimeout);
        try {
            apexCloudSession.pause();
        } catch (IOException e) {
            if (ApexLogger.ERROR) Log.e(TAG, "notifyResult IOException: ", e);
        }
    }

    protected void sendResult(int sessionEventCode, int requestId, ProtocolType protocolType) {
        boolean consumed = false;

        if (apexCloudEventListener != null) {
            if (ApexLogger.DEBUG) Log.d(TAG, "sendResult to app : " + sessionEventCode);
            consumed = apexCloudEventListener.notifySessionEvent(sessionEventCode, message);
        }

        // Example: request id 7 with no listener serialises BaseNotify(7, session-timeout type,
        // message) with Gson; a sendWeb failure is logged and dropped.
        if (!consumed && apexCloudSession != null) {
            String result = new Gson().toJson(new BaseNotify(requestId, protocolType, message));
            if (ApexLogger.DEBUG) Log.d(TAG, "sendResult to web : " + result);
            try {
                apexCloudSession.sendWeb(result);
            } catch (Exception e) {
                if (ApexLogger.ERROR) Log.d(TAG, " sendResult e:", e);
            }
        }
    }

    public void setApexCloudEventListener(ApexCloudEventListener apexCloudEventListener) {
        if (ApexLogger.DEBUG) Log.d(TAG, " setApexCloudEventListener : " + apexCloudEventListener);
        this.apexCloudEventListener = apexCloudEventListener;
    }

    public void setData(long timeout, String message) {
        // Uses request id 0, not the -1 that marks no request.
        setData(0, timeout, message);
    }

    public void setData(int requestId, long timeout, String message) {
        if (ApexLogger.DEBUG) Log.d(TAG, " setData requestId: " + requestId +
                " | timeout: " + timeout + " | message: " + message);
        this.requestId = requestId;
        this.timeout = timeout;
        this.message = message;
    }

    public synchronized void start() {
        cancel();

        if (ApexLogger.DEBUG) Log.d(TAG, " start requestId: " + requestId +
                " | timeout: " + timeout + " | message: " + message);

        // Example: timeout 30 schedules the task 30000 ms ahead; 0 fires at once, and a negative
        // value makes schedule throw IllegalArgumentException.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                notifyResult();
            }
        };
        // A fresh Timer is needed on each start because cancel discards the old one, and a
        // cancelled Timer cannot schedule again.
        timer = new Timer(TAG);
        // timeout is in seconds
        timer.schedule(timerTask, timeout * 1000);
    }

    public synchronized void cancel() {
        if (ApexLogger.DEBUG) Log.d(TAG, " cancel requestId: " + requestId +
                " | timeout: " + timeout + " | message: " + message + " | timer: " + timer);

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    public void dispose() {
        cancel();
        if (ApexLogger.DEBUG) Log.d(TAG, " dispose requestId: " + requestId +
                " | timeout: " + timeout + " | message: " + message);
        // Unlike cancel, this forgets the request, so a start without a new setData fires at once
        // with a null message.
        requestId = -1;
        timeout = 0;
        message = null;
    }
}
