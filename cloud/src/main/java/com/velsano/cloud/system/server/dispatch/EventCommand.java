package com.velsano.cloud.system.server.dispatch;

import com.velsano.cloud.ApexCloudEventListener;

/**
 * A unit of work that EventDispatcher runs on its message thread.
 */
public interface EventCommand {

    /**
     * @param listener the session's current listener, null when none is set
     */
    void doBitCloudCommand(ApexCloudEventListener listener);
}
