/*
 * Tests AES128Chiper with a wrong key, and how the SDK handles malformed messages from the cloud.
 * A local server takes the client's first offered sub-protocol as the session key and echoes it
 * back, queues each opened connection and lets the test push raw text and binary frames. A handler
 * registered for app "app" records each message that reaches the app as protocol method and data.
 * Errors come through TestCloud's events. The handler is registered on the shared
 * ApexMessageController singleton in setUp and removed in tearDown, so it does not outlive the
 * test.
 */
package com.velsano.cloud.system.server.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velsano.cloud.ApexCloudSession;
import com.velsano.cloud.ApexMessageController;
import com.velsano.cloud.ApexMessageHandler;
import com.velsano.cloud.TestCloud;
import com.velsano.cloud.aes.AES128Chiper;
import com.velsano.cloud.constant.ErrorCode;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The cipher, and what malformed messages from the cloud give the app. */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {
    private final CountDownLatch started = new CountDownLatch(1);
    private final BlockingQueue<WebSocket> opened = new LinkedBlockingQueue<>();
    /**
     * Written on the server's thread during the handshake and read on the test's thread, hence
     * volatile.
     */
    private volatile String key;
    /** A cloud that accepts an encrypted session and lets the test send it any bytes. */
    private final WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
        @Override
        public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException {
            ServerHandshakeBuilder response = super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
            // Takes the first entry of the comma-separated Sec-WebSocket-Protocol header, trimmed,
            // and names it in the response.
            key = request.getFieldValue("Sec-WebSocket-Protocol").split(",")[0].trim();
            response.put("Sec-WebSocket-Protocol", key);
            return response;
        }

        public void onOpen(WebSocket conn, ClientHandshake handshake) { opened.add(conn); }
        public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
        public void onMessage(WebSocket conn, String message) { }
        public void onError(WebSocket conn, Exception ex) { }
        public void onStart() { started.countDown(); }
    };
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * Records each delivered message as method and data, for example "text {"n":1}" for
     * protocolType "app.text".
     */
    private final ApexMessageHandler handler = message -> received.add(message.getProtocolMethod() + " " + message.getData());
    private TestCloud cloud;

    @Before
    public void setUp() throws Exception {
        server.start();
        started.await();
        cloud = new TestCloud();
        ApexMessageController.getInstance().addApexMessageHandler(handler, "app");
    }

    @After
    public void tearDown() throws Exception {
        ApexMessageController.getInstance().removeApexMessageHandler(handler);
        cloud.close();
        server.stop();
    }

    private static ByteBuffer binary(int type, byte[] payload) {
        // One type byte, then the payload; flip sets position 0 and limit 1 + length, so type 49
        // with a 3-byte payload sends 4 bytes.
        return ByteBuffer.allocate(1 + payload.length).put((byte) type).put(payload).flip();
    }

    @Test
    public void cipherRefusesAWrongKey() throws Exception {
        // Encodes with one key and decodes with a key that differs in its last character; the
        // decode must throw. The text includes a non-ASCII character.
        String text = AES128Chiper.AES_Encode("200101T000000000", "{\"a\":\"é\"}");
        try {
            AES128Chiper.AES_Decode("200101T000000001", text);
            fail("decoded with a wrong key");
        } catch (Exception expected) {
        }
    }

    @Test
    public void malformedMessagesGiveErrorsOrNothing() throws Exception {
        ApexCloudSession session = cloud.session("app", TestCloud.doc("app", server.getPort(), true));
        assertTrue(session.start());
        cloud.awaitEvent("connected");
        WebSocket conn = opened.take();
        // Drops the key's first three characters to get the cipher key used for the type-49
        // message below.
        String secret = key.substring(3);

        // Sends unparseable JSON, JSON without protocolType, and a type-49 frame whose Base64
        // payload is not a cipher text. The next error event must carry CODE_1016.
        conn.send("{not json");
        conn.send("{\"requestId\":1,\"data\":\"no type\"}");
        conn.send(binary(49, "bm90IGNpcGhlcg==".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("error " + ErrorCode.CODE_1016.getCode(), cloud.awaitEvent("error").substring(0, 10));
        // An image message with image type 4 and one tile at 0,0 of 8x8 that declares 100 bytes;
        // the 25-byte buffer leaves only 4 zero bytes after the 21 written, so decoding fails.
        conn.send(binary(0x90, ByteBuffer.allocate(25).put((byte) 4).putInt(0).putInt(0).putInt(8).putInt(8).putInt(100).array()));
        assertEquals("error " + ErrorCode.ERR_IMAGE_DECODE.getCode(), cloud.awaitEvent("error").substring(0, 10));
        // Binary type 7 with two bytes also gives ERR_IMAGE_DECODE.
        conn.send(binary(7, new byte[] {1, 2}));
        assertEquals("error " + ErrorCode.ERR_IMAGE_DECODE.getCode(), cloud.awaitEvent("error").substring(0, 10));

        // A valid text message and a valid encrypted type-49 message must reach the handler in
        // order, with the method taken after "app.".
        conn.send("{\"requestId\":2,\"protocolType\":\"app.text\",\"data\":{\"n\":1}}");
        conn.send(binary(49, AES128Chiper.AES_Encode(secret, "{\"protocolType\":\"app.bin\",\"data\":\"d\"}").getBytes(StandardCharsets.UTF_8)));
        assertEquals("text {\"n\":1}", received.poll(TestCloud.WAIT, TimeUnit.MILLISECONDS));
        assertEquals("bin d", received.poll(TestCloud.WAIT, TimeUnit.MILLISECONDS));
        // Nothing else reached the handler, so none of the malformed messages was delivered.
        assertTrue(received.isEmpty());
    }
}
