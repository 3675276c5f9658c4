package com.velsano.cloud;

import android.view.ViewGroup;

import java.io.IOException;

// Session-layer Class
// A user should handle an instance of this class.
public abstract class ApexCloudSession {

    public abstract ApexCloudDoc getApexCloudDoc();

    /**
     * Replaces the whole settings object rather than merging it field by field.
     */
    public abstract void setApexCloudDoc(ApexCloudDoc apexCloudDoc);

    public abstract void addApexCloudListener(ApexCloudEventListener cloudEventListener);

    public abstract void removeApexCloudListener();

    // Initial Start Session, using the URL already designated in the ApexCloudDoc object.
    public abstract boolean start();

    // Start Session
    public abstract boolean start(String url);

    // Device (remote controller) Event Transmission to Cloud
    public abstract boolean sendWeb(String json) throws Exception;

    // Device (remote controller) Event Transmission to Cloud
    public abstract void sendBinary(byte[] data) throws Exception;

    /**
     * stop, pause and destroy declare IOException, so every caller must catch or rethrow it.
     */
    public abstract void stop() throws IOException;

    public abstract void pause() throws IOException;

    public abstract boolean resume(String url);

    public abstract void destroy() throws IOException;

    public abstract void mouseReleaseEvent(int x, int y);

    public abstract void mousePressEvent(int x, int y);

    /**
     * keyCode is a short, so an int key code value needs a cast.
     */
    public abstract boolean sendKeyEvent(int eventType, short keyCode);

    public abstract void flush();

    public abstract boolean isConnecting();

    public abstract boolean isPaused();

    public abstract String getSessionID();

    /**
     * Any ViewGroup subtype can be passed through the type parameter.
     */
    public abstract <T extends ViewGroup> void setCloudView(T cloudView);

    // Draw First Page in Fragment Cache
    public abstract void drawFirstCachePage(float quality);

    public abstract void setTimeout(int second, String message);

    // Set monitoring non activity of remote click
    public abstract void setNoActionAlarm(int second, String message);

}
