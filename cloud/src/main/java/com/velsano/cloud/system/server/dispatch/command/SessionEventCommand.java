/*
 * Turns one session event into a listener call on the dispatcher's thread: setCode stores the code
 * and message, and running the command picks notifyConnected, notifyDisconnected or
 * notifyErrorEvent from the code.
 */
package com.velsano.cloud.system.server.dispatch.command;

import com.velsano.cloud.ApexCloudEventListener;
import com.velsano.cloud.system.server.dispatch.EventCommand;

/**
 * Tells the listener of a session event: 254 the socket opened, 255 it closed, any other code an
 * error.
 */
public class SessionEventCommand implements EventCommand {

    public static final int CONNECTED = 254;
    public static final int DISCONNECTED = 255;

    /**
     * Stays 0 until setCode runs, and 0 falls to the error branch.
     */
    private int code;
    private String msg;

    public SessionEventCommand() {
    }

    public void setCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public void doBitCloudCommand(ApexCloudEventListener listener) {
        // With no listener set, the event is dropped rather than kept for a later listener.
        if (listener == null) {
            return;
        }
        switch (code) {
            case CONNECTED:
                listener.notifyConnected();
                break;
            case DISCONNECTED:
                listener.notifyDisconnected();
                break;
            default:
                listener.notifyErrorEvent(code, msg);
                break;
        }
    }

    @Override
    public String toString() {
        return "SessionEventCommand{code=" + code + ", msg='" + msg + "'}";
    }
}
