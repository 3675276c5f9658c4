package com.velsano.cloud.system.server.parser.obj;

import com.velsano.cloud.impl.ApexMessageImpl;

/**
 * An image fragment, or the update marker that closes a frame, for the player of the session that
 * received it.
 */
public class CsFrameApexMessage extends ApexMessageImpl {

    private final transient CsFrame csFrame;

    public CsFrameApexMessage(CsFrame csFrame) {
        super(0, ProtocolPackageType.ApexCsFrame.getName() + ".frame", null);
        this.csFrame = csFrame;
    }

    public CsFrame getCsFrame() {
        return csFrame;
    }
}
