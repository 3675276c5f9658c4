package com.velsano.cloud.system.server.parser;

import com.velsano.cloud.system.Parser;
import com.velsano.cloud.system.server.ServerConnector;

/**
 * Gives a new parser for each message that the cloud sends: 34 a web message in a text frame,
 * 49 a web message in a binary frame, 0x90 the image fragments of a screen frame.
 */
public class ParserFactory {

    public static final int TYPE_WEB_TEXT = 34;
    public static final int TYPE_WEB_BINARY = 49;
    public static final int TYPE_FRAME = (byte) 0x90;

    private final ServerConnector connection;
    private final String sharedKey;

    public ParserFactory(ServerConnector connection, String sharedKey) {
        this.connection = connection;
        this.sharedKey = sharedKey;
    }

    /**
     * @param type the message type, the signed first byte of a binary message
     * @return a new parser, null for a type the SDK does not know
     */
    public Parser getParser(int type) {
        Parser parser;
        switch (type) {
            case TYPE_WEB_TEXT:
            case TYPE_WEB_BINARY:
                parser = new WebMessageParser(connection);
                break;
            case TYPE_FRAME:
                parser = new FrameParser(connection);
                break;
            default:
                return null;
        }
        parser.initialize();
        parser.setSecretKey(sharedKey);
        return parser;
    }
}
