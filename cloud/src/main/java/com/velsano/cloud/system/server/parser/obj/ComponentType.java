package com.velsano.cloud.system.server.parser.obj;

/**
 * The kind of an image-animation component.
 */
public enum ComponentType {
    image,
    ;

    /**
     * @return the type of that name, null for any other name
     */
    public static ComponentType findByName(String name) {
        for (ComponentType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
