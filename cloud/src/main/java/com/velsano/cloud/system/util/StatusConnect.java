/*
 * Singleton that holds two connection flags, an error alarm and a reconnect request, both false at
 * start; each setter returns the value it has just stored.
 */
package com.velsano.cloud.system.util;

public class StatusConnect {
    private static final StatusConnect ourInstance = new StatusConnect();

    public static StatusConnect getInstance() {
        return ourInstance;
    }

    private boolean alarmError;
    private boolean tryReconnect;

    private StatusConnect() {
        alarmError = false;
        tryReconnect = false;
    }

    public boolean setErrorAlarm(boolean alarm) {


        // Logs the old alarm value, because the log line runs before the assignment.
        if (ApexLogger.DEBUG) ApexLogger.out(" StatusConnect alarm : " + alarmError);

        alarmError = alarm;

        return alarmError;
    }

    public boolean isAlarmError() {
        return alarmError;
    }

    public boolean setTryReconnect(boolean reconnect) {
        tryReconnect = reconnect;
        return tryReconnect;
    }

    public boolean getTryReconnect() {
        return tryReconnect;
    }
}
