package com.velsano.cloud.comp.ui;

import com.velsano.cloud.system.server.parser.obj.BaseRequest;

/**
 * The overlay that shows the image components of the AnimationManager package.
 */
public interface IAnimation {

    /**
     * Runs an AnimationManager request: show and animate a component, or end it.
     */
    void notifyComponentMessage(BaseRequest request);

    /**
     * Ends every animation and lets go of the components.
     */
    void release();
}
