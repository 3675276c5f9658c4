package com.velsano.cloud.system.server.parser.obj.animation.request;

/**
 * Where the image of an image-animation component comes from: a URL, which is also cached on
 * disk, or a file on this device.
 */
public enum SourceType {
    url,
    file,
    ;

    /**
     * @return the type of that name, null for any other name
     */
    public static SourceType findByName(String name) {
        for (SourceType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
