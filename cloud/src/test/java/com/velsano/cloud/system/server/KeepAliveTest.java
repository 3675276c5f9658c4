/*
 * Tests the session's keep-alive against a local WebSocket server that records when each ping
 * arrives and answers only the first with a pong. The test checks how far apart the pings are and
 * that a 1006 error follows two unanswered pings. It also checks that a second session, on the
 * TestCloud stub, can still send a key. setUp starts the server and waits for onStart before
 * building the TestCloud, and tearDown closes the cloud before stopping the server. Each session
 * gets its ping period by reflection in start.
 */
package com.velsano.cloud.system.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.velsano.cloud.ApexCloudDoc;
import com.velsano.cloud.ApexCloudSession;
import com.velsano.cloud.TestCloud;
import com.velsano.cloud.constant.ErrorCode;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The session pings the cloud every ping period and closes with 1006 after two missed pongs. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    /** Above the pong timeout (3 s), so pings follow the period. */
    private static final int PERIOD = 3200;
    /**
     * Number of pings that get a pong; the test waits for ANSWERED + 2 pings, so with 1 the first
     * is answered and the second and third are missed.
     */
    private static final int ANSWERED = 1;

    private final CountDownLatch started = new CountDownLatch(1);
    /**
     * Arrival times in milliseconds, added on the server's thread and taken in order by the test.
     */
    private final BlockingQueue<Long> pings = new LinkedBlockingQueue<>();
    private final AtomicInteger count = new AtomicInteger();
    /** A cloud that answers the first pings, then stops answering. */
    private final WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
        @Override
        public void onWebsocketPing(WebSocket conn, Framedata f) {
            pings.add(System.currentTimeMillis());
            // The inherited onWebsocketPing sends the pong, so skipping it leaves the ping
            // unanswered; with ANSWERED = 1, count 1 is answered and counts 2 and 3 are not.
            if (count.incrementAndGet() <= ANSWERED) super.onWebsocketPing(conn, f);
        }

        public void onOpen(WebSocket conn, ClientHandshake handshake) { }
        public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
        public void onMessage(WebSocket conn, String message) { }
        public void onError(WebSocket conn, Exception ex) { }
        public void onStart() { started.countDown(); }
    };
    private TestCloud cloud;

    @Before
    public void setUp() throws Exception {
        server.start();
        // Blocks until onStart so the server is listening before any session connects to it.
        started.await();
        cloud = new TestCloud();
    }

    @After
    public void tearDown() throws Exception {
        cloud.close();
        server.stop();
    }

    /** A started session of the cloud on port that pings every PERIOD ms and waits pongTimeout ms for each pong. */
    private ApexCloudSession start(String appId, int port, int pongTimeout) throws Exception {
        ApexCloudDoc doc = TestCloud.doc(appId, port, false);
        // The value given here is the wait for each pong, per the comment above start.
        doc.setServerConnectTimeOut(pongTimeout);
        // pingPeriod is private, so it is written by reflection; getDeclaredField throws
        // NoSuchFieldException if the field is renamed.
        Field period = ApexCloudDoc.class.getDeclaredField("pingPeriod");
        period.setAccessible(true);
        period.setInt(doc, PERIOD);
        ApexCloudSession session = cloud.session(appId, doc);
        assertTrue(session.start());
        cloud.awaitEvent("connected");
        return session;
    }

    @Test
    public void answeredPingsKeepTheSocketAndTwoMissedPongsClose1006() throws Exception {
        // A control session on the stub with a 3000 ms wait; it must still send keys after the
        // other session closes.
        ApexCloudSession answered = start("standIn", cloud.stub.getPort(), 3000);
        start("ping", server.getPort(), 1000);

        long last = System.currentTimeMillis();
        for (int i = 0; i < ANSWERED + 2; i++) {
            Long ping = pings.poll(TestCloud.WAIT, TimeUnit.MILLISECONDS);
            assertNotNull("ping " + (i + 1), ping);
            // Each ping must come at least PERIOD * 3 / 4 = 2400 ms after the previous one; the
            // first is measured from just after both sessions started.
            assertTrue("ping " + (i + 1) + " after " + (ping - last), ping - last >= PERIOD * 3 / 4);
            last = ping;
        }
        // The first ten characters are "error " plus a four-digit code, for example "error 1006".
        assertEquals("error " + ErrorCode.CODE_1006.getCode(), cloud.awaitEvent("error").substring(0, 10));
        // The pong wait is 1 s (3 s would make it 5 s), then the close takes about 2 s.
        assertTrue("closed after " + (System.currentTimeMillis() - last), System.currentTimeMillis() - last < 4000);
        cloud.awaitEvent("disconnected");
        // Key press 13 on the control session must reach the stub after the pinged session has
        // disconnected.
        assertTrue(answered.sendKeyEvent(0, (short) 13));
        cloud.awaitCloud("key press 13");
    }
}
