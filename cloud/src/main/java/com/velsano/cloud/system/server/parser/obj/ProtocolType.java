package com.velsano.cloud.system.server.parser.obj;

import com.velsano.cloud.system.server.parser.obj.animation.request.ComponentFinishRequest;
import com.velsano.cloud.system.server.parser.obj.animation.request.ComponentRequest;
import com.velsano.cloud.system.server.parser.obj.animation.request.animation.ics.ICSScrollData;
import com.velsano.cloud.system.server.parser.obj.animation.request.animation.ics.ICSScrollFinishData;
import com.velsano.cloud.system.server.parser.obj.application.request.DisplayGuideLineRequest;
import com.velsano.cloud.system.server.parser.obj.application.request.GetHistoryRequest;
import com.velsano.cloud.system.server.parser.obj.application.request.SetHistoryRequest;
import com.velsano.cloud.system.server.parser.obj.application.request.SetNoActionAlarmRequest;
import com.velsano.cloud.system.server.parser.obj.application.request.SetSessionTimeoutRequest;

/**
 * The "package.method" types of the SDK's own packages. A type that the cloud sends has the
 * request class it is read into; the notify types only go to the cloud.
 */
public enum ProtocolType {
    applicationManagerGetHistory(ProtocolPackageType.ApplicationManager, "getHistory", GetHistoryRequest.class),
    applicationManagerSetHistory(ProtocolPackageType.ApplicationManager, "setHistory", SetHistoryRequest.class),
    applicationManagerSetSessionTimeout(ProtocolPackageType.ApplicationManager, "setSessionTimeout", SetSessionTimeoutRequest.class),
    applicationManagerSetNoActionAlarm(ProtocolPackageType.ApplicationManager, "setNoActionAlarm", SetNoActionAlarmRequest.class),
    applicationManagerNotifySessionTimeout(ProtocolPackageType.ApplicationManager, "notifySessionTimeout", null),
    applicationManagerNotiryNoActionAlarm(ProtocolPackageType.ApplicationManager, "notifyNoActionAlarm", null),
    debugDisplayGuideLines(ProtocolPackageType.Debug, "displayGuideLines", DisplayGuideLineRequest.class),
    frameAnimationManagerCreateAnimation(ProtocolPackageType.FrameAnimationManager, "createAnimation", ICSScrollData.class),
    frameAnimationManagerFinishAnimation(ProtocolPackageType.FrameAnimationManager, "finishAnimation", ICSScrollFinishData.class),
    animationManagerCreateAnimation(ProtocolPackageType.AnimationManager, "createAnimation", ComponentRequest.class),
    animationManagerFinishAnimation(ProtocolPackageType.AnimationManager, "finishAnimation", ComponentFinishRequest.class),
    ;

    private final ProtocolPackageType packageType;
    private final String name;
    private final Class<? extends BaseRequest> requestClass;

    ProtocolType(ProtocolPackageType packageType, String method, Class<? extends BaseRequest> requestClass) {
        this.packageType = packageType;
        this.name = packageType.getName() + "." + method;
        this.requestClass = requestClass;
    }

    /**
     * @return the wire name, "package.method"
     */
    public String getName() {
        return name;
    }

    public ProtocolPackageType getPackageType() {
        return packageType;
    }

    /**
     * @return the class a request of this type is read into, null for a type the SDK only sends
     */
    public Class<? extends BaseRequest> getRequestClass() {
        return requestClass;
    }

    /**
     * @return the type with that wire name, null for any other name
     */
    public static ProtocolType findByName(String name) {
        for (ProtocolType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }
}
