/*
 * Read-only view of one protocol message: its package, method, session ID and data.
 */
package com.velsano.cloud;

public abstract class ApexMessage {

    public abstract String getProtocolMethod();

    public abstract String getProtocolPackage();

    public abstract String getSessionID();

    public abstract String getData();
}
