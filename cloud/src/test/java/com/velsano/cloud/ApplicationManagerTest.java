package com.velsano.cloud;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The applicationManager requests of the cloud, and the session timers. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationManagerTest {
    private TestCloud cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new TestCloud();
    }

    @After
    public void tearDown() throws Exception {
        cloud.close();
    }

    private String request(int id, String method, String data) throws InterruptedException {
        cloud.stub.send("{\"requestId\":" + id + ",\"protocolType\":\"applicationManager." + method + "\",\"data\":" + data + "}");
        return cloud.awaitCloud("\"requestId\":" + id + ",");
    }

    // The timer pauses on its own thread; the listener may hear of the close before isPaused.
    private static void awaitPaused(ApexCloudSession session) throws InterruptedException {
        long end = System.currentTimeMillis() + TestCloud.WAIT;
        while (!session.isPaused()) {
            assertTrue("not paused", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    // setHistory is kept and getHistory answers it, or fails for an unknown key.
    @Test
    public void historyIsKeptAndAnswered() throws Exception {
        assertTrue(cloud.session("apps", false).start());
        cloud.awaitEvent("connected");
        // The stand-in holds the connection once it prints open, which may follow connected.
        cloud.awaitCloud("[session 1] open");
        assertTrue(request(1, "setHistory", "{\"key\":\"k\",\"value\":\"v\"}").contains("\"result\":1"));
        String answer = request(2, "getHistory", "{\"key\":\"k\"}");
        assertTrue(answer, answer.contains("\"data\":\"v\"") && answer.contains("\"result\":1"));
        assertTrue(request(3, "getHistory", "{\"key\":\"x\"}").contains("\"result\":0"));
    }

    // Timers from the cloud and the app reach the listener or the cloud; the session timeout pauses.
    @Test
    public void timersNotifyAppOrCloud() throws Exception {
        ApexCloudSession session = cloud.session("apps", false);
        assertTrue(session.start());
        cloud.awaitEvent("connected");
        cloud.awaitCloud("[session 1] open");
        cloud.consumeSessionEvents = true;
        assertTrue(request(4, "setNoActionAlarm", "{\"value\":\"1\",\"msg\":\"idle\"}").contains("\"result\":1"));
        cloud.awaitEvent("session 3002 idle");
        session.sendWeb("{\"mark\":1}");
        assertTrue(cloud.awaitCloud("web ").contains("mark"));
        assertFalse(session.isPaused());

        cloud.consumeSessionEvents = false;
        assertTrue(request(5, "setSessionTimeout", "{\"value\":\"1\",\"msg\":\"bye\"}").contains("\"result\":1"));
        cloud.awaitEvent("session 3001 bye");
        assertTrue(cloud.awaitCloud("notifySessionTimeout").contains("\"msg\":\"bye\""));
        cloud.awaitEvent("disconnected");
        awaitPaused(session);

        session.removeApexCloudListener();
        session.setNoActionAlarm(1, "still");
        session.addApexCloudListener(cloud);
        session.setTimeout(2, "again");
        assertTrue(session.resume(""));
        cloud.awaitEvent("session 3002 still");
        assertTrue(cloud.awaitCloud("notifyNoActionAlarm").contains("\"msg\":\"still\""));
        cloud.awaitEvent("session 3001 again");
        awaitPaused(session);
    }
}
