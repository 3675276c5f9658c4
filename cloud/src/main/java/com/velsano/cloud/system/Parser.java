/*
 * Declares a parser that is also an EventCommand: initialize and destroy bracket its use, a secret
 * key can be set, and raw bytes, buffers or strings can be parsed.
 */
package com.velsano.cloud.system;

import com.velsano.cloud.system.server.dispatch.EventCommand;
import com.velsano.cloud.system.server.dispatch.EventDispatcher;

import java.nio.ByteBuffer;

public interface Parser extends EventCommand{

    void initialize();
    
    void destroy();

    void parseData(byte[] data)  throws Exception;
    
    void parseData(ByteBuffer data, EventDispatcher dispatcher)  throws Exception;

    void setSecretKey(String secretKey);

	void parseData(String msg) throws Exception;
}
