/*
 * Names the timed steps of a session's life, from session creation, connecting and key presses
 * through decoding, the first cache load and frame drawing to resource initialization.
 */
package com.velsano.cloud.constant;

/**
 * Labels of the steps that ApexLogger.printCheckTime and ElapsedTime record.
 */
public enum ElapsedConstant {
    CLOUD_SESSION_CREATE("Cloud session create"),
    CLOUD_START("Cloud start"),
    SERVER_CONNECT("Server connect"),
    SERVER_CONNECTED("Server connected"),
    SEND_WEB_MESSAGE("Send web message"),
    KEY_PRESSED("Key pressed"),
    DECODING_START("Decoding start"),
    DECODING_END("Decoding end"),
    FIRST_CACHE_LOAD_START("First cache load start"),
    FIRST_CACHE_LOAD_END("First cache load end"),
    FRAME_DRAW("Frame draw"),
    FRAME_UPDATE_FINISHED("Frame update finished"),
    INIT_RESOURCES_START("Init resources start"),
    INIT_RESOURCES_END("Init resources end"),
    ;

    /**
     * The readable label that getName returns, separate from the constant's own name() such as
     * CLOUD_START.
     */
    private final String name;

    ElapsedConstant(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
