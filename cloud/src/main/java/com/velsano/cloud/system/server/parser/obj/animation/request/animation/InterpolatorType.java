package com.velsano.cloud.system.server.parser.obj.animation.request.animation;

/**
 * The "curve" of an animation. A curve the SDK does not know is read as unknown.
 */
public enum InterpolatorType {
    bounce,
    elastic,
    linear,
    unknown,
    ;

    public static InterpolatorType findByName(String name) {
        for (InterpolatorType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return unknown;
    }
}
