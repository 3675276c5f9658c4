/*
 * Runs the client end of the cloud WebSocket and turns its callbacks into events for an
 * EventDispatcher. Text frames go to the text parser, binary frames pick a parser by their first
 * byte, and the parsed result is queued for the dispatcher. Opening and closing become CONNECTED
 * and DISCONNECTED session commands, and close codes and parse failures are reported through the
 * ServerConnector. The isPingConnecting flag is shared across callbacks: opening, each frame and
 * each pong set it, and closing clears it.
 */
package com.velsano.cloud.system.server.websocket;

import android.util.Log;

import com.velsano.cloud.ApexCloudDoc;
import com.velsano.cloud.ApexCloudEventListener;
import com.velsano.cloud.aes.AES128Exception;
import com.velsano.cloud.constant.ElapsedConstant;
import com.velsano.cloud.constant.ErrorCode;
import com.velsano.cloud.system.Parser;
import com.velsano.cloud.system.server.ServerConnector;
import com.velsano.cloud.system.server.dispatch.EventDispatcher;
import com.velsano.cloud.system.server.dispatch.command.SessionEventCommand;
import com.velsano.cloud.system.server.parser.ParserFactory;
import com.velsano.cloud.system.util.ApexLogger;
import com.velsano.cloud.system.util.ElapsedTime;

import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;

public class WebSocketHandler extends WebSocketClient {

    private static final String TAG = "WebSocketHandler";
    private ServerConnector connection;
    private EventDispatcher dispatcher;
    private ApexCloudEventListener apexCloudEventListener;
    private ParserFactory parserFactory;
    private boolean isPingConnecting;
    private ApexCloudDoc mApexCloudDoc;

    public WebSocketHandler(EventDispatcher dispatcher, ServerConnector connection, URI serverUri, ApexCloudDoc mApexCloudDoc, Map<String, String> httpHeaders, List<IProtocol> protocols, String sharedKey, int connectTimeout) {
        // With null headers the draft is built without arguments, so protocols is used only when
        // httpHeaders is given, together with an empty extension list.
        super(serverUri, httpHeaders == null ? new Draft_6455() : new Draft_6455(Collections.emptyList(), protocols), httpHeaders, connectTimeout);
        this.mApexCloudDoc = mApexCloudDoc;
        this.dispatcher = dispatcher;
        this.connection = connection;
        // dispatcher must be non-null: it is dereferenced here, although later code checks
        // dispatcher for null.
        this.apexCloudEventListener = dispatcher.getApexCloudEventListener();
        // One parser factory, built from the connection and sharedKey, serves every incoming frame
        // for the life of this handler.
        this.parserFactory = new ParserFactory(connection, sharedKey);
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {

        if (ApexLogger.INFO) ApexLogger.out("onOpen() ApexCloud WebSocket Connected ReadyState:" + getReadyState());

        SessionEventCommand task = new SessionEventCommand();
        task.setCode(SessionEventCommand.CONNECTED, null);
        // The CONNECTED command is queued before any socket option is changed.
        if (dispatcher != null) dispatcher.putEvent(task);

        isPingConnecting = true;
        Socket socket = getSocket();
        if (socket != null) {
            try {
                int bufferSize = mApexCloudDoc.getSocketBufferSize();
                ApexLogger.out(" ApexCloud WebSocket ReceiveBufferSize: " + socket.getReceiveBufferSize() + " | bufferSize:" + bufferSize);
                // Disables Nagle's algorithm so small frames are sent without waiting to be
                // merged.
                socket.setTcpNoDelay(true);
                if ("tvg".equals("tvg")) {
                    // The buffer is resized only when its current size differs from the configured
                    // bufferSize, and then it is set to half of WebSocketImpl.RCVBUF. The OS may
                    // adjust the requested size, so it is read back and logged.
                    if (socket.getReceiveBufferSize() != bufferSize) {
                        socket.setReceiveBufferSize(WebSocketImpl.RCVBUF / 2 );
                        ApexLogger.out(" ApexCloud WebSocket set BufferSize: " + socket.getReceiveBufferSize());
                    }
                } else {
                    if (socket.getReceiveBufferSize() != WebSocketImpl.RCVBUF) {
                        socket.setReceiveBufferSize(WebSocketImpl.RCVBUF);
                        ApexLogger.out(" ApexCloud WebSocket set BufferSize: " + socket.getReceiveBufferSize());
                    }
                }

                if (ApexLogger.DEBUG) {
                    ApexLogger.out(" ApexCloud WebSocket getSoTimeout: " + socket.getSoTimeout());
                    ApexLogger.out(" ApexCloud WebSocket getConnectionLostTimeout: " + getConnectionLostTimeout());
                }
            } catch (Exception e) {
                if (ApexLogger.ERROR) Log.d(TAG, " onOpen e:", e);
            }
        }
        // Records the connect moment as an ElapsedTime sub-session, or, when ElapsedTime is off,
        // prints it with the cloud IP and port.
        if (ElapsedTime.getInstance().isEnabled()) {
            ElapsedTime.getInstance().addSubSession(ElapsedConstant.SERVER_CONNECTED);
        } else {
            ApexLogger.printCheckTime( ElapsedConstant.SERVER_CONNECTED.getName() + " - ip  " + mApexCloudDoc.getCloudIP() + " / port :" + mApexCloudDoc.getCloudPort());
        }
    }

    @Override
    public void onMessage(String msg) {
        if (ApexLogger.INFO) ApexLogger.out(" onMessage msg: " + msg);
        isPingConnecting = true;
        // Each text frame uses the TYPE_WEB_TEXT parser. A parse failure is only logged, and the
        // parser is still queued afterwards.
        Parser parser = parserFactory.getParser(ParserFactory.TYPE_WEB_TEXT);
        try {
            parser.parseData(msg);
        } catch (Exception ex) {
            if (ApexLogger.INFO) ApexLogger.out(" ApexCloud got data ------------>  data parser is not supported !!");
        }

        if (dispatcher != null) dispatcher.putEvent(parser);
    }

    static boolean isTest = false;
    @Override
    public void onMessage(ByteBuffer byteBuffer) {

        if (ApexLogger.DEBUG) {
            ApexLogger.out(" onMessage --------------------- " + byteBuffer + ", cap:" + byteBuffer.capacity());
        }
        isPingConnecting = true;
        // Reading the first byte advances the buffer, so parseData receives only the payload that
        // follows the type byte; for example, a first byte of 0x05 selects the parser for type 5.
        int messageType = byteBuffer.get();

        Parser parser = parserFactory.getParser(messageType);
        try {
            parser.parseData(byteBuffer, dispatcher);
        } catch (AES128Exception aes128Exception) {
            aes128Exception.printStackTrace();
            connection.notifyError(ErrorCode.CODE_1016);
        } catch (Exception ex) {
            if (ApexLogger.ERROR) {
                ApexLogger.out(" ApexCloud got exception ------------> ", ex);
                ApexLogger.out(" ApexCloud got data ------------>  data parser is not supported !! type= 0x" + Integer.toHexString(messageType));
                ApexLogger.out("FrameParser : Failed Image decode. Please check image size or format.");
            }
            /*
                Image errors are reported without stopping the session.
             */
            connection.notifyError(ErrorCode.ERR_IMAGE_DECODE);
        }

        // Only TYPE_WEB_BINARY results are queued here, even after a failed parse. Parsers for
        // other types get the dispatcher through parseData instead.
        if (dispatcher != null && messageType == ParserFactory.TYPE_WEB_BINARY) {
            dispatcher.putEvent(parser);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        if (ApexLogger.ERROR)
            ApexLogger.out("OnClose : ApexCloud Disconnected code= " + code + ", reason= " + reason);
        isPingConnecting = false;

        // Example: code 1002 with reason "Invalid status HTTP/1.1 406 Not Acceptable" gives
        // indexOfHttp > 0 and error "HTTP/1.1 406 Not Acceptable", and substring(9,12) gives
        // "406", so the result becomes ERR_SERVER_SESSION_FULL. A status of 400 maps to
        // ERR_SERVER_BAD_REQUEST, and any other status keeps CODE_1002.
        ErrorCode errorCode = ErrorCode.findByCode(code);
        switch (errorCode) {
            case CODE_1002:
                int indexOfHttp;
                // The match counts only when "HTTP/1.1" starts past the first character of reason.
                if ((indexOfHttp = reason.indexOf("HTTP/1.1")) > 0) {
                    String error = reason.substring(indexOfHttp);
                    String num = null;
                    if (error != null) {
                        num = error.substring(9, 12);
                        int faulCode = Integer.parseInt(num);
                        if (faulCode == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
                            errorCode = ErrorCode.findByCode(ErrorCode.ERR_SERVER_SESSION_FULL.getCode());
                        } else if (faulCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                            errorCode = ErrorCode.findByCode(ErrorCode.ERR_SERVER_BAD_REQUEST.getCode());
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Every code except CODE_1000 is reported to the connector, and this happens before the
        // DISCONNECTED command is queued.
        if (errorCode != ErrorCode.CODE_1000) {
            connection.notifyError(errorCode);
        }

        SessionEventCommand task = new SessionEventCommand();
        task.setCode(SessionEventCommand.DISCONNECTED, null);
        if (dispatcher != null) dispatcher.putEvent(task);

        if (ApexLogger.DEBUG) ApexLogger.out("onClose : " + errorCode);

    }

    @Override
    public void onError(Exception ex) {
        // Errors are only logged here; this method sends no error code to the connector and queues
        // no event.
        if (ApexLogger.ERROR) {
            Log.e(TAG, "onError e :" + ex.getCause());
        }
    }

    public boolean isPingConnecting() {
        return isPingConnecting;
    }

    @Override
    public void onWebsocketPong(WebSocket conn, Framedata f) {
        if (ApexLogger.ERROR) {
            Log.e(TAG, "onWebsocketPong e :" + conn);
        }
        // A pong tells the connector that the ping was answered and marks the link as alive again.
        connection.setPingPongResponse(true);
        isPingConnecting = true;
        if (ApexLogger.DEBUG) {
            ApexLogger.out("onWebsocketPong : receive pong");
        }
    }
}
