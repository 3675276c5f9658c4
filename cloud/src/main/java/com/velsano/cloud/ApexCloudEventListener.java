package com.velsano.cloud;

/**
 * Receives a session's connection, frame, error and session events. Register it with
 * ApexCloudSession.addApexCloudListener and drop it with removeApexCloudListener, which takes no
 * argument.
 */
public interface ApexCloudEventListener {

    /**
     * The WebSocket is connected to Public Cloud successfully.
     */
    void notifyConnected();

    /**
     * The WebSocket is disconnected from Public Cloud.
     */
    void notifyDisconnected();

    /**
     * Upon this event, application should update the rendered page by calling appropriate method.
     *
     * @param x notify a start position(x axis) of updating view
     * @param y notify a start position(y axis) of updating view
     * @param width notify a base width of updating view
     * @param height notify a base height of updating view
     */
    void notifyFrameUpdate(int x, int y, int width, int height);

    /**
     * This event is sent when an error happens during a WebSocket session.
     * @param errorType Error type
     * @param errorMessage Error message from Cloud
     */
    void notifyErrorEvent(int errorType, String errorMessage);

    /**
     * This event delivers a session event from a Cloud application.
     * Return value indicates whether the handling of the event in this SDK is suppressed.
     *
     * @param type Session event type value
     * @param eventText Session event text
     */
    boolean notifySessionEvent(int type, String eventText);

}
