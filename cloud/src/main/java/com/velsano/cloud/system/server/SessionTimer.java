/*
 * Provides a one-shot countdown for a session. setData stores the request id, a timeout in seconds
 * and a message; start schedules a fresh java.util.Timer, and on expiry notifyResult reports code
 * 3001 and pauses the session. A report goes first to the app listener; if none is set or it
 * returns false, a JSON BaseNotify is sent to the web page through sendWeb. cancel stops any
 * pending run, and dispose also clears the stored data.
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

    protected String TAG = "SessionTimer";

    protected ApexCloudSession apexCloudSession;

    /**
     * Stays -1 until setData runs, and dispose sets it back to -1.
     */
    protected int requestId = -1;
    private long timeout;
    private String message;

    private Timer timer;
    private TimerTask timerTask;

    private ApexCloudEventListener apexCloudEventListener;

    public SessionTimer(ApexCloudSession apexCloudSession) {
        this.apexCloudSession = apexCloudSession;
    }

    protected void notifyResult() {
        if (ApexLogger.DEBUG) Log.d(TAG, "notifyResult message: "+message);

        sendResult(3001, requestId, ProtocolType.applicationManagerNotifySessionTimeout);

        try {
            // The pause runs after the report, so the listener or the web page is told before the
            // session stops.
            apexCloudSession.pause();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void sendResult(int code, int requestId, ProtocolType protocolType) {
        boolean consumed = false;

        if (apexCloudEventListener != null) {
            if (ApexLogger.DEBUG) Log.d(TAG, "sendResult to app : "+code);
            consumed = apexCloudEventListener.notifySessionEvent(code, message);
        }

        // A listener result of true means the app handled the event, so nothing goes to the web
        // page.
        if (consumed == false && apexCloudSession != null) {
            String resultStr = new Gson().toJson(new BaseNotify(requestId,  protocolType, message));
            if (ApexLogger.DEBUG) Log.d(TAG, "sendResult to web : "+resultStr);

            try {
                apexCloudSession.sendWeb(resultStr);
            } catch (Exception e) {
                if (ApexLogger.ERROR) Log.d(TAG, " sendResult e:", e);
            }
        }
    }

    public void setApexCloudEventListener(ApexCloudEventListener apexCloudEventListener) {
        if (ApexLogger.DEBUG) Log.d(TAG, " setApexCloudEventListener : "+apexCloudEventListener);
        this.apexCloudEventListener = apexCloudEventListener;
    }

    public void setData(long timeout, String message) {
        // This overload uses request id 0.
        setData(0, timeout, message);
    }

    public void setData(int requestId, long timeout, String message) {
        if (ApexLogger.DEBUG) Log.d(TAG, " setData requestId: "+requestId+" | timeout: "+timeout+" | message: "+message);
        this.requestId = requestId;
        this.timeout = timeout;
        this.message = message;
    }

    public void start() {
        // Cancelling first means a restart replaces the pending countdown instead of leaving two
        // timers running.
        cancel();
        if (ApexLogger.DEBUG) Log.d(TAG, " start requestId: "+requestId+" | timeout: "+timeout+" | message: "+message);

        timerTask = new TimerTask() {
            @Override
            public void run() {
                notifyResult();
            }
        };

        timer = new Timer(TAG);
        // The timeout is in seconds: 30 becomes a 30000 ms delay. After dispose the timeout is 0,
        // so start without a new setData fires at once.
        timer.schedule(timerTask, timeout * 1000L);
    }

    public void cancel() {
        if (ApexLogger.DEBUG) Log.d(TAG, " cancel requestId: "+requestId+" | timeout: "+timeout+" | message: "+message+" | timer: "+timer);

        if (timer != null) {
            // Timer.cancel drops scheduled tasks and lets the timer's thread end, so each start's
            // new Timer does not leave threads behind.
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

        if (ApexLogger.DEBUG) Log.d(TAG, " dispose requestId: "+requestId+" | timeout: "+timeout+" | message: "+message);

        this.requestId = -1;
        this.timeout = 0;
        message = null;
    }

}
