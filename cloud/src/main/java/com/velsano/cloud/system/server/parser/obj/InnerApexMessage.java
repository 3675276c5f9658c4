package com.velsano.cloud.system.server.parser.obj;

import com.velsano.cloud.impl.ApexMessageImpl;

/**
 * A web message of one of the SDK's packages, with the request that its JSON was read into.
 */
public class InnerApexMessage extends ApexMessageImpl {

    private final transient BaseRequest baseRequest;

    public InnerApexMessage(int requestId, String protocolType, String data, BaseRequest baseRequest) {
        super(requestId, protocolType, data);
        this.baseRequest = baseRequest;
    }

    public BaseRequest getBaseRequest() {
        return baseRequest;
    }
}
