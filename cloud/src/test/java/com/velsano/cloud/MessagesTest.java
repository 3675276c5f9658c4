package com.velsano.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Web and binary messages, and the app's message handlers. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private TestCloud cloud;
    private final BlockingQueue<ApexMessage> received = new LinkedBlockingQueue<>();
    /**
     * volatile because the handler may run on a thread other than the test's.
     */
    private volatile boolean consume = true;
    /**
     * add on this unbounded queue always returns true, so the handler's answer is just consume.
     */
    private final ApexMessageHandler handler = message -> received.add(message) && consume;

    @Before
    public void setUp() throws Exception {
        cloud = new TestCloud();
    }

    @After
    public void tearDown() throws Exception {
        ApexMessageController.getInstance().removeApexMessageHandler(handler);
        cloud.close();
    }

    private void cloudSends(int requestId) {
        cloud.stub.send("{\"requestId\":" + requestId + ",\"protocolType\":\"myApp.hello\",\"data\":\"hi\"}");
    }

    private ApexMessage next() throws InterruptedException {
        // Returns null after TestCloud.WAIT ms with nothing queued, so a missing message fails at
        // its first use instead of hanging.
        return received.poll(TestCloud.WAIT, TimeUnit.MILLISECONDS);
    }

    // Web and binary messages reach the cloud; an app handler gets, answers and sends messages.
    @Test
    public void messagesGoBothWays() throws Exception {
        ApexCloudSession session = cloud.session("msg", true);
        assertTrue(session.start());
        cloud.awaitEvent("connected");
        // The stand-in holds the connection once it prints open, which may follow connected.
        cloud.awaitCloud("[session 1] open");
        assertTrue(session.sendWeb("{\"a\":1}"));
        cloud.awaitCloud("web {\"a\":1}");
        session.sendBinary(new byte[] {9, 8});
        // Bytes 9 and 8 print as two-digit hex, "0908".
        cloud.awaitCloud("binary 0908");

        ApexMessageController controller = ApexMessageController.getInstance();
        controller.addApexMessageHandler(handler, "myApp");
        cloudSends(7);
        ApexMessage message = next();
        assertEquals("msg", message.getSessionID());
        assertEquals("myApp", message.getProtocolPackage());
        assertEquals("hello", message.getProtocolMethod());
        assertEquals("hi", message.getData());
        assertTrue(controller.replyMessage(message, "ok"));
        // The reply reuses the request's id 7 and its protocolType, with the new data.
        cloud.awaitCloud("web {\"requestId\":7,\"protocolType\":\"myApp.hello\",\"data\":\"ok\"}");
        assertTrue(controller.sendMessage("msg", "myApp", "m", "d"));
        // A message the app starts itself goes out with requestId 0.
        cloud.awaitCloud("web {\"requestId\":0,\"protocolType\":\"myApp.m\",\"data\":\"d\"}");
    }

    // A message that no handler consumes, or whose handler is removed, gets a failed response.
    @Test
    public void unconsumedMessagesGetAFailedResponse() throws Exception {
        ApexCloudSession session = cloud.session("msg", false);
        assertTrue(session.start());
        cloud.awaitEvent("connected");
        cloud.awaitCloud("[session 1] open");
        ApexMessageController.getInstance().addApexMessageHandler(handler, "myApp");
        consume = false;
        cloudSends(8);
        // The handler still receives the message even though it returns false.
        assertEquals("hi", next().getData());
        assertTrue(cloud.awaitCloud("\"requestId\":8").contains("\"result\":0"));

        ApexMessageController.getInstance().removeApexMessageHandler(handler);
        cloudSends(9);
        assertTrue(cloud.awaitCloud("\"requestId\":9").contains("\"result\":0"));
        // poll without waiting: after removal the handler got nothing.
        assertNull(received.poll());
    }
}
