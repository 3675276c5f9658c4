package com.velsano.cloud.system.server;

import android.util.Log;

import com.velsano.cloud.system.server.dispatch.EventDispatcher;
import com.velsano.cloud.system.util.ApexLogger;

import org.java_websocket.WebSocket;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the client half of the cloud protocol on the connected socket: web messages as text,
 * pings as WebSocket pings, and keys, mouse events, URL and frame requests and quit as small
 * binary messages whose first byte is the type.
 */
class Writer {
    private static final String TAG = "Writer";

    static final byte TYPE_KEY = 1;
    static final byte TYPE_MOUSE = 2;
    static final byte TYPE_URL = 3;
    static final byte TYPE_FRAME_REQUEST = 4;
    static final byte TYPE_QUIT = 5;

    private WebSocket socket;

    /**
     * @param dispatcher the session's message thread; writes report nothing to it
     */
    Writer(EventDispatcher dispatcher) {
    }

    void setOutputSocket(WebSocket socket) {
        this.socket = socket;
    }

    boolean isAlive() {
        return socket != null && socket.isOpen();
    }

    void destroy() {
        socket = null;
    }

    void sendRequestURL(String url) {
        byte[] bytes = url.getBytes(StandardCharsets.UTF_8);
        send(ByteBuffer.allocate(1 + bytes.length).put(TYPE_URL).put(bytes));
    }

    void requestFrame(int frameType, int x, int y, int w, int h) {
        send(ByteBuffer.allocate(18).put(TYPE_FRAME_REQUEST).put((byte) frameType)
                .putInt(x).putInt(y).putInt(w).putInt(h));
    }

    boolean sendWeb(String message) {
        if (!isAlive()) {
            return false;
        }
        socket.send(message);
        return true;
    }

    void sendBinary(byte[] data) {
        socket.send(data);
    }

    void sendPing() {
        socket.sendPing();
    }

    void sendQuit() {
        send(ByteBuffer.allocate(1).put(TYPE_QUIT));
    }

    /**
     * @param eventType 1 press, 2 release
     * @param button 1 for the primary button
     */
    void sendMouseEvent(int eventType, int button, int x, int y) {
        send(ByteBuffer.allocate(11).put(TYPE_MOUSE).put((byte) eventType).put((byte) button)
                .putInt(x).putInt(y));
    }

    /**
     * @param pressed true for a key press, false for its release
     */
    void sendKeyEvent(short code, boolean pressed) {
        send(ByteBuffer.allocate(4).put(TYPE_KEY).put((byte) (pressed ? 1 : 0)).putShort(code));
    }

    private void send(ByteBuffer message) {
        if (ApexLogger.DEBUG) Log.d(TAG, "send type " + message.get(0) + ", " + message.position() + " bytes");
        message.flip();
        socket.send(message);
    }
}
