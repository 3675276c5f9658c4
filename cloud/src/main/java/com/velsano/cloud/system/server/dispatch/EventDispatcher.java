package com.velsano.cloud.system.server.dispatch;

import android.util.Log;

import com.velsano.cloud.ApexCloudEventListener;
import com.velsano.cloud.system.util.ApexLogger;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The message thread of a session: runs the queued commands in order, one at a time, handing each
 * the current listener. Commands queued while it is stopped wait for the next start.
 */
public class EventDispatcher {
    private static final String TAG = "EventDispatcher";

    private final LinkedBlockingQueue<EventCommand> queue = new LinkedBlockingQueue<>();
    private volatile ApexCloudEventListener apexCloudEventListener;
    private volatile Thread thread;

    public EventDispatcher() {
    }

    /**
     * Starts the message thread; does nothing while it is running.
     */
    public synchronized void start() {
        if (thread != null && thread.isAlive()) {
            return;
        }
        thread = new Thread(TAG) {
            @Override
            public void run() {
                while (thread == this) {
                    EventCommand command;
                    try {
                        command = queue.take();
                    } catch (InterruptedException e) {
                        break;
                    }
                    try {
                        command.doBitCloudCommand(apexCloudEventListener);
                    } catch (Exception e) {
                        if (ApexLogger.ERROR) Log.e(TAG, "command failed: " + command, e);
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Ends the message thread after the command it is running.
     */
    public synchronized void stop() {
        if (thread != null) {
            Thread stopped = thread;
            thread = null;
            stopped.interrupt();
        }
    }

    public void putEvent(EventCommand command) {
        if (command != null) {
            queue.offer(command);
        }
    }

    public ApexCloudEventListener getApexCloudEventListener() {
        return apexCloudEventListener;
    }

    public void setApexCloudEventListener(ApexCloudEventListener apexCloudEventListener) {
        this.apexCloudEventListener = apexCloudEventListener;
    }

    public void removeApexCloudEventListener() {
        this.apexCloudEventListener = null;
    }
}
