package com.velsano.cloud;

/**
 * Receives the web messages of the protocol packages that it is registered for through
 * ApexMessageController.addApexMessageHandler.
 */
public interface ApexMessageHandler {

    /**
     * @param apexMessage message received from the cloud
     * @return true if the message is consumed; the next handler is not asked then
     */
    boolean notifyWebAppMessage(ApexMessage apexMessage);
}
