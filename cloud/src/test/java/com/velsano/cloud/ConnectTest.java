package com.velsano.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velsano.cloud.constant.ErrorCode;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/** Connecting to the cloud, and how refused connects and closes reach the app. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private TestCloud cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new TestCloud();
    }

    @After
    public void tearDown() throws Exception {
        cloud.close();
    }

    /** The next listener event that is not a frame update. */
    private String next() throws InterruptedException {
        String event;
        do {
            // An empty prefix matches every event, so events are taken in order and frame updates,
            // which can arrive at any time after a connect, are dropped.
            event = cloud.awaitEvent("");
        } while (event.startsWith("frame"));
        return event;
    }

    private String refused(ApexCloudDoc doc) throws Exception {
        assertFalse(cloud.session(doc.getAppID(), doc).start());
        // The error must come before disconnected; awaitEvent fails the test if either is missing
        // within TestCloud.WAIT.
        String error = next();
        assertEquals("disconnected", next());
        // "error " is six characters, so the search from index 6 finds the space after the code:
        // "error 12 msg" becomes "error 12".
        return error.substring(0, error.indexOf(' ', 6));
    }

    /** A port that answers the WebSocket upgrade with this HTTP status line. */
    private static int answering(String status) throws Exception {
        // Port 0 lets the system choose a free port.
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            // The server socket is closed after its single accept, so each port answers one
            // connect.
            try (ServerSocket s = server; Socket socket = s.accept(); InputStream in = socket.getInputStream()) {
                // Reads one character at a time up to the blank line that ends the request
                // headers, so the status is sent only after the whole upgrade request has come in.
                String request = "";
                while (!request.endsWith("\r\n\r\n")) request += (char) in.read();
                // Content-Length 0 ends the response with no body.
                socket.getOutputStream().write((status + "\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                // Keeps the socket open until the client closes it.
                while (in.read() >= 0) { }
            } catch (Exception ignored) {
            }
        }).start();
        return server.getLocalPort();
    }

    @Test
    public void plainAndEncryptedSessionsConnect() throws Exception {
        ApexCloudSession plain = cloud.session("plain", false);
        assertTrue(plain.start());
        assertEquals("connected", next());
        cloud.awaitCloud("open plain");

        ApexCloudDoc doc = new ApexCloudDoc();
        doc.setAppID("enc");
        doc.setCloudIP("127.0.0.1");
        doc.setCloudPort(cloud.stub.getPort());
        doc.setURL("http://app.test/enc");
        doc.setInitialValue("x");
        ApexCloudSession encrypted = cloud.session("enc", doc);
        assertTrue(encrypted.start());
        assertEquals("connected", next());
        cloud.awaitCloud("open encrypted");
        cloud.awaitCloud("initial x");
    }

    @Test
    public void refusedConnectsAndClosesReachTheApp() throws Exception {
        // Binding to port 0 and then closing leaves a port with no listener, so the connect is
        // refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertEquals("error " + ErrorCode.ERR_UNKNOWN.getCode(), refused(TestCloud.doc("refused", closed.getLocalPort(), false)));
        assertEquals("error " + ErrorCode.ERR_SERVER_SESSION_FULL.getCode(),
                refused(TestCloud.doc("full", answering("HTTP/1.1 406 Not Acceptable"), false)));
        assertEquals("error " + ErrorCode.ERR_SERVER_BAD_REQUEST.getCode(),
                refused(TestCloud.doc("bad", answering("HTTP/1.1 400 Bad Request"), false)));

        CountDownLatch started = new CountDownLatch(1);
        WebSocketServer noEcho = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) { }
            public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
            public void onMessage(WebSocket conn, String message) { }
            public void onError(WebSocket conn, Exception ex) { }
            public void onStart() { started.countDown(); }
        };
        noEcho.start();
        // The server starts on its own thread; waiting for onStart makes sure the port is bound
        // before the session connects.
        started.await();
        try {
            assertEquals("error " + ErrorCode.CODE_1002.getCode(), refused(TestCloud.doc("noEcho", noEcho.getPort(), true)));
        } finally {
            // Stops the server even when the assertion fails.
            noEcho.stop();
        }

        ApexCloudSession session = cloud.session("quit", false);
        assertTrue(session.start());
        assertEquals("connected", next());
        session.sendBinary(new byte[] {5});
        cloud.awaitCloud("close 1000");
        assertEquals("disconnected", next());
    }
}
