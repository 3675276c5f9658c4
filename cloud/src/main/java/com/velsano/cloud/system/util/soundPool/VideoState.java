/*
 * Names four video playback states; the constants carry no data or behavior.
 */
package com.velsano.cloud.system.util.soundPool;

public enum VideoState {
    READY, PAUSE, COMPLETE, PREPARE
}
