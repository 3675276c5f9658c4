/*
 * Message handlers register per protocol package. replyMessage answers a received ApexMessage with
 * data, and sendMessage addresses a session, package and method directly. getInstance delegates to
 * ApexMessageControllerImpl.
 */
package com.velsano.cloud;

import com.velsano.cloud.impl.ApexMessageControllerImpl;

public abstract class ApexMessageController {
    public static ApexMessageController getInstance() {
        return ApexMessageControllerImpl.getInstance();
    }

    public abstract void addApexMessageHandler(ApexMessageHandler messageHandler, String protocolPackage);

    public abstract void removeApexMessageHandler(ApexMessageHandler messageHandler);

    public abstract boolean replyMessage(ApexMessage apexMessage, String data);

    public abstract boolean sendMessage(String sessionID, String protocolPackage, String protocolMethod, String data);

}
