/*
 * Fixed labels for debug overlay entries; DebugManager uses each constant's key as the map key,
 * and that key is what appears in the drawn "key : value" line.
 */
package com.velsano.cloud.system.util.debug;

public enum  DebugConstant {
    URL("URL"),
    FPS("FPS"),
    FPS_AVERAGE("FPS Average"),
    SEND("Send"),
    RECEIVE("Receive"),
    RECEIVE_DECODE("receive&decode"),
    MEMORY_INFORMATION("Memory Information"),
    MEMORY_USAGE("Memory Usage"),
    CLOUD_INFORMATION("Cloud Information"),
    Other("Other"),
    ;


    final String key;

    DebugConstant(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
