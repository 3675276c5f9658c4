package com.velsano.cloud.system.server.parser.obj.animation.request.animation;

/**
 * The "action" of an animation: which way the value moves the image.
 */
public enum Action {
    translateX,
    translateY,
}
