package com.velsano.cloud.system.server.parser.obj;

/**
 * The package half of a "package.method" protocol type. The SDK handles its own packages; any
 * other package is the app's own (Other).
 */
public enum ProtocolPackageType {
    AnimationManager("animationManager"),
    FrameAnimationManager("frameAnimationManager"),
    ApplicationManager("applicationManager"),
    ApexCsFrame("apexCsFrame"),
    Debug("debug"),
    Other("other"),
    ;

    private final String name;

    ProtocolPackageType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the package of that name, Other for any other name
     */
    public static ProtocolPackageType findByName(String name) {
        for (ProtocolPackageType type : values()) {
            if (type != Other && type.name.equals(name)) {
                return type;
            }
        }
        return Other;
    }
}
